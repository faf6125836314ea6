/*
 * Stand-in for JAVE 1.0's it.sauronsoftware.jave.AudioAttributes, which no registry serves under
 * this name. The setters ConverterController calls are those of JAVE2's AudioAttributes.
 */
package it.sauronsoftware.jave;

public class AudioAttributes extends ws.schild.jave.encode.AudioAttributes {
}
