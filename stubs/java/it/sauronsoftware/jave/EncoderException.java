/*
 * Stand-in for JAVE 1.0's it.sauronsoftware.jave.EncoderException, which no registry serves under
 * this name. It carries the failure of the JAVE2 encoder that Encoder hands the work to.
 */
package it.sauronsoftware.jave;

public class EncoderException extends Exception {

    public EncoderException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
