/*
 * Prints a line to standard output for debug traces.
 */
package com.soltelin.xdownloader;


public class Syso {

    public static void print(String s){
        System.out.println(s);
    }

}
