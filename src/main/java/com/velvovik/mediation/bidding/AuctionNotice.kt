package com.velvovik.mediation.bidding

/** The result of an auction for one bidder: the winning price, or the price it lost to */
class AuctionNotice(val isWon: Boolean, val price: Double)
