// Stand-in for the ironSource SDK: no network, no real ads
package com.ironsource.mediationsdk.model;

/** The placement of a rewarded impression */
public class Placement {
}
