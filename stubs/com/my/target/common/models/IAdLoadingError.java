// Stand-in for the myTarget SDK: the reason an ad was not loaded
package com.my.target.common.models;

public interface IAdLoadingError {
    IAdLoadingError NO_AD = new IAdLoadingError() {
        @Override
        public String getMessage() {
            return "No ad";
        }

        @Override
        public int getCode() {
            return 1000;
        }
    };

    String getMessage();

    int getCode();
}
