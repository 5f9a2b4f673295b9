/*
 * Echoes each line typed on standard input back to standard output on its own thread, looping
 * until nextLine throws, for example at end of input.
 */
package com.belmemex.workplace.services.im.util;

import java.util.Scanner;

public class MyConsole implements Runnable {
    public void run() {
        String input = null;
        Scanner scan = new Scanner(System.in);
        while (true) {
            input = scan.nextLine();
            System.out.println(input);
        }
    }


    public static void main(String[] args) {
        new Thread(new MyConsole()).start();
    }
}
