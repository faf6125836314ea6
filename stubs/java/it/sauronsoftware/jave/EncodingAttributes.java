/*
 * Stand-in for JAVE 1.0's it.sauronsoftware.jave.EncodingAttributes, which no registry serves
 * under this name; it keeps JAVE 1.0's setFormat on top of JAVE2's EncodingAttributes.
 */
package it.sauronsoftware.jave;

public class EncodingAttributes extends ws.schild.jave.encode.EncodingAttributes {

    public void setFormat(String format) {
        setOutputFormat(format);
    }
}
