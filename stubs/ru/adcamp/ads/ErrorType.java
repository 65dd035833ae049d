// Stand-in for the AdCamp SDK's ErrorType: only the no-fill answer the stand-in banner gives.
package ru.adcamp.ads;

public enum ErrorType {
    NO_FILL
}
