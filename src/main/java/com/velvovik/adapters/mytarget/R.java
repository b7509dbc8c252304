package com.velvovik.adapters.mytarget;

public final class R {
    private R() {}
}
