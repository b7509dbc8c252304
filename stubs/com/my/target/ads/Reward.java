// Stand-in for the myTarget SDK: the reward earned with a rewarded ad
package com.my.target.ads;

public final class Reward {
}
