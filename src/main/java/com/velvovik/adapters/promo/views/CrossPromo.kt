package com.velvovik.adapters.promo.views

import android.app.Activity

/** Found by other apps of the family through its "com.cleversolutions.ads.CrossPromo" intent filter */
class CrossPromo : Activity()
