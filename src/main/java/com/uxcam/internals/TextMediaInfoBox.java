package com.uxcam.internals;

import java.nio.ByteBuffer;

/**
 * Media Information Box for text track
 */
public final class TextMediaInfoBox extends Box {
    public final short[] foregroundColor;
    public final short[] backgroundColor;
    
    public TextMediaInfoBox(short[] foregroundColor, short[] backgroundColor) {
        super(new BoxType("tcmi")); // Text Media Information box
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }
    
    @Override
    public void writeBody(ByteBuffer buffer) {
        // Masking keeps only the low 24 flag bits, so the version byte is written as 0.
        buffer.putInt(flags & 0xFFFFFF);
        
        // Text font ordinal (0)
        buffer.putShort((short) 0);
        
        // Text face style (0 = normal)
        buffer.putShort((short) 0);
        
        // Text face size (12)
        buffer.putShort((short) 12);
        
        // Reserved (0)
        buffer.putShort((short) 0);
        
        // Text color (RGB)
        buffer.putShort(foregroundColor[0]);
        // Each color array needs at least 3 elements; only the first three are written.
        buffer.putShort(foregroundColor[1]);
        buffer.putShort(foregroundColor[2]);
        
        // Background color (RGB)
        buffer.putShort(backgroundColor[0]);
        buffer.putShort(backgroundColor[1]);
        buffer.putShort(backgroundColor[2]);
        
        // Font name (Pascal string: first byte = length, followed by string data)
        // Using a standard font name "Lucida Grande"
        String fontName = "Lucida Grande";
        byte[] fontNameBytes = TextCodec.encode(fontName);
        // The length byte 13 is the character count of "Lucida Grande"; change it if the name
        // changes.
        buffer.put((byte) 13);
        buffer.put(fontNameBytes);
    }
}
