// Stand-in for the myTarget SDK's Tracer: only its debug switch.
package com.my.target;

public class Tracer {

    public static boolean enabled = false;
}
