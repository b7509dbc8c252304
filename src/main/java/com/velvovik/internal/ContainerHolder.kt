/*
 * Keeps a volatile weak reference to a banner container, letting it be collected.
 */
package com.velvovik.internal

import com.velvovik.internal.impl.BannerContainer
import java.lang.ref.WeakReference

internal class ContainerHolder {
    @Volatile
    var container: WeakReference<BannerContainer>? = null
}
