/*
 * Stand-in for JAVE 1.0's it.sauronsoftware.jave.Encoder, which no registry serves under this
 * name. It hands the encoding to JAVE2 (ws.schild:jave-core) and its bundled ffmpeg.
 */
package it.sauronsoftware.jave;

import java.io.File;

import ws.schild.jave.MultimediaObject;

public class Encoder {

    public void encode(File source, File target, EncodingAttributes attributes) throws EncoderException {
        try {
            new ws.schild.jave.Encoder().encode(new MultimediaObject(source), target, attributes);
        } catch (ws.schild.jave.EncoderException | IllegalArgumentException e) {
            throw new EncoderException(e);
        }
    }
}
