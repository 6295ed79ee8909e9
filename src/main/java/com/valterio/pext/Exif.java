package com.valterio.pext;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the orientation tag of a JPEG's EXIF data (APP1 segment holding a TIFF structure).
 */
public class Exif {
    private static final int ORIENTATION_TAG = 0x0112;

    /**
     * Degrees the image has to be turned clockwise to show upright: 0, 90, 180 or 270. 0 when the
     * stream is not a JPEG or has no orientation tag. Mirrored orientations give their rotation
     * only. The stream is left open.
     */
    public static int getOrientation(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        if (in.readUnsignedShort() != 0xFFD8) { // SOI
            return 0;
        }
        while (true) {
            if (in.readUnsignedByte() != 0xFF) {
                return 0;
            }
            int marker = in.readUnsignedByte();
            while (marker == 0xFF) { // fill bytes
                marker = in.readUnsignedByte();
            }
            // Start of scan or end of image: the metadata segments are over.
            if (marker == 0xDA || marker == 0xD9) {
                return 0;
            }
            int length = in.readUnsignedShort() - 2;
            if (length < 0) {
                return 0;
            }
            byte[] segment = new byte[length];
            in.readFully(segment);
            if (marker == 0xE1 && length > 14 && new String(segment, 0, 6, "ISO-8859-1").equals("Exif\0\0")) {
                return orientationFromTiff(segment, 6);
            }
        }
    }

    private static int orientationFromTiff(byte[] data, int tiff) {
        boolean littleEndian = data[tiff] == 'I' && data[tiff + 1] == 'I';
        if (!littleEndian && !(data[tiff] == 'M' && data[tiff + 1] == 'M')) {
            return 0;
        }
        // IFD0: an entry count, then 12-byte entries of tag, type, count and value.
        int ifd = tiff + read(data, tiff + 4, 4, littleEndian);
        if (ifd < tiff || ifd + 2 > data.length) {
            return 0;
        }
        int count = read(data, ifd, 2, littleEndian);
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > data.length) {
                return 0;
            }
            if (read(data, entry, 2, littleEndian) == ORIENTATION_TAG) {
                // A SHORT value sits in the first two bytes of the value field.
                switch (read(data, entry + 8, 2, littleEndian)) {
                    case 3: // ROTATE_180
                    case 4: // FLIP_VERTICAL
                        return 180;
                    case 5: // TRANSPOSE
                    case 6: // ROTATE_90
                        return 90;
                    case 7: // TRANSVERSE
                    case 8: // ROTATE_270
                        return 270;
                    default:
                        return 0;
                }
            }
        }
        return 0;
    }

    private static int read(byte[] data, int offset, int size, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            int b = data[offset + (littleEndian ? size - 1 - i : i)] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
