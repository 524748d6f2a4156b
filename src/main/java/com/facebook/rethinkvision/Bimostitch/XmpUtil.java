/*
 * Reads the XMP metadata of a JPEG by walking its marker segments from the start of the file and
 * passing the payload of the first APP1 segment that begins with XMP_HEADER to XMPMetaFactory.
 */
package com.facebook.rethinkvision.Bimostitch;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class XmpUtil {
    private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);
    private static final int SOI = 0xD8;
    private static final int APP1 = 0xE1;
    private static final int SOS = 0xDA;

    /**
     * Parses the XMP packet of a JPEG's APP1 segment. Returns null where the file is no JPEG, has
     * no XMP before its image data or can't be read.
     */
    public static XMPMeta extractXMPMeta(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != SOI) {
                return null;
            }
            while (true) {
                if (in.readUnsignedByte() != 0xFF) {
                    return null;
                }
                int marker = in.readUnsignedByte();
                // The search stops at SOS, since no segment headers are read past it.
                if (marker == SOS) {
                    return null;
                }
                // The two-byte length counts itself, so a value of 30 means 28 bytes follow.
                byte[] segment = new byte[in.readUnsignedShort() - 2];
                in.readFully(segment);
                // Only the bytes after the header are parsed; other segments are skipped whole.
                if (marker == APP1 && segment.length > XMP_HEADER.length
                        && Arrays.equals(Arrays.copyOf(segment, XMP_HEADER.length), XMP_HEADER)) {
                    return XMPMetaFactory.parseFromBuffer(Arrays.copyOfRange(segment, XMP_HEADER.length, segment.length));
                }
            }
        } catch (IOException | XMPException e) {
            return null;
        }
    }
}
