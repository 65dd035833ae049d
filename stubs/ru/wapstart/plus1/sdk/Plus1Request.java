// Stand-in for the WapStart Plus1 SDK's Plus1Request.
package ru.wapstart.plus1.sdk;

public class Plus1Request {

    public static Plus1Request create() {
        return new Plus1Request();
    }

    public Plus1Request setApplicationId(int applicationId) {
        return this;
    }
}
