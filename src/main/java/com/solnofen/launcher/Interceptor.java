/*
 * Print stream whose print(String) and print(Object) send their text to a logger at INFO level
 * instead of the wrapped output stream.
 */
package com.solnofen.launcher;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Logger;

class Interceptor extends PrintStream {
    Logger logger;
    public Interceptor (OutputStream out, Logger l) {
        super (out, true);
        logger = l;
    }
    @Override
    public void print (String s) {
        logger.info (s);
    }
    @Override
    public void print (Object obj) {
        logger.info (String.valueOf (obj));
    }
}
