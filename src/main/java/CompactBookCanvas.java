import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Base for a compressed book reader. Book data is a bit stream split across resources "/0", "/1",
 * … of 16 blocks of 1024 bytes each. It is decoded with a state-machine symbol table, and a lookup
 * resource "/h" allows seeking by text position.
 */
public abstract class CompactBookCanvas extends Canvas {

    // Bit-level bitstream reader
    protected DataInputStream bitStream = null;
    protected byte[] readBuffer = null;     // 1024 bytes read buffer
    protected byte currentByte;             // Current byte being read
    public int bitPosition;                 // Absolute bit position

    // Symbol table (alphabet + tree) for decompression
    protected int symbolState;              // Current state in the symbol tree
    protected int rootState;                // State at the tree root
    protected int tableCount;               // Length of the leading section of packedTable
    protected int tableLength;              // Number of states in the symbol tree
    protected byte[] packedTable = null;    // Packed symbol tree table
    protected int tableOffsetA;             // Offset within packedTable: symbol values
    protected int tableOffsetB;             // Offset within packedTable: next-state high bits
    protected int tableOffsetC;             // Offset within packedTable: next-state low bits

    // Alphabet
    protected int paletteFlag;                // Has a palette of text colors
    public int carriageReturnIndex;       // Index of \r in alphabet (marks embedded data)
    public int spaceIndex;               // Index of space in alphabet
    public int newlineIndex;              // Index of \n in alphabet
    public int charCount;                 // Number of characters in alphabet
    public int wordBreakCount;                // Alphabet indices below this end a word
    public char[] alphabet = null;           // Character alphabet

    // Text colors
    public int paletteSize;                    // Number of colors in the palette
    public int[] palette = null;       // RGB colors, chosen by bits 4-7 of a style

    // Book metadata strings
    public String language;               // 3-letter language code
    public String author;                // Author name
    public String title;                  // Book name
    public String comment;                 // Comment on the book
    public int totalLength;                   // Total uncompressed document length

    // Table of Contents (optional, linkCount == 0 if absent)
    public int linkCount;               // Number of TOC entries
    public short[] linkParents;                   // Parent entry of each entry, -1 at the top
    public int[] linkPositions;                   // Target character positions
    public short[] linkNameLengths;                  // Per-entry name length
    public String[] linkNames;             // Display names

    // Configuration registers
    protected int registerCount;              // Number of configuration registers present
    protected int[] registers = new int[14];        // Register values (indices 0-13)

    // Decompression state
    public int outputPosition;                  // Current decompressed character position
    protected int baseOffset;                     // Text position of the first encoded character
    public int textStart;                    // Start of the readable text range
    public int textLength;                    // Text length stored at the end of /h
    public int textEnd;                     // End of the readable text range
    protected int leadOffset;                     // Characters to skip in the first block
    protected int dataStart;                      // Bit offset of compressed data in body

    // Word lookup table
    protected int lookupWidth;            // Bytes per lookup table entry
    protected byte[] lookupBuffer;         // Buffer for reading lookup entries

    // Resume position
    public int resumePosition;                // Saved resume position (character offset)

    public CompactBookCanvas() {
        try {
            author = null;
            title = null;
            comment = null;
            readBuffer = null;
            bitStream = null;
            lookupBuffer = null;
            linkParents = null;
            linkPositions = null;
            linkNames = null;

            int bytesRead;
            int offset;
            int state;

            bitStream = new DataInputStream(getClass().getResourceAsStream("/0"));
            readBuffer = new byte[1024];

            bitPosition = 0;

            // Read the header from book file
            bitStream.read(readBuffer, 0, 0x0c);

            // Byte 9 stores the leading-section length minus one, so tableCount is always 1..256.
            tableCount = (readBuffer[9] & 0xFF) + 1;

            // This is little-endian, unlike readBits, which assembles values most significant bit
            // first.
            tableLength = (readBuffer[10] & 0xFF) | ((readBuffer[11] & 0xFF) << 8);

            tableOffsetA = tableCount;
            tableOffsetB = tableOffsetA + tableLength;
            tableOffsetC = tableOffsetB + tableLength;

            // Section C packs two 4-bit entries per byte, so it needs (tableLength + 1) / 2 bytes;
            // for example, tableLength 5 needs 3 bytes. The total is the whole table size in
            // bytes.
            state = tableOffsetC + (tableLength + 1) / 2;

            packedTable = new byte[state];

            // Read the symbol table into memory
            bitStream.read(packedTable, 0, state);

            bitPosition = (0x0c + state) * 8;

            // Only the rest of the current 1024-byte block is read. This keeps readBuffer indexed
            // by file offset modulo 1024, which is how readBit addresses it.
            bytesRead = 1024 - ((bitPosition / 8) & 1023);

            // Refill the read buffer
            bitStream.read(readBuffer, (bitPosition / 8) & 1023, bytesRead);

            // This is 12 bits wide, the same width as the next state built in readSymbol.
            rootState = readBits(12);
            symbolState = rootState;

            // The alphabet holds 1..256 characters.
            charCount = readBits(8) + 1;

            wordBreakCount = readBits(8);

            // Read the alphabet itself
            alphabet = new char[charCount];
            // An index stays -1 when its character is absent. Symbols are always 0..255, so a
            // symbol never matches -1.
            carriageReturnIndex = -1;
            spaceIndex = -1;
            newlineIndex = -1;

            for (offset = 0; offset < charCount; ++offset) {
                alphabet[offset] = (char) readBits(16);

                if (alphabet[offset] == '\r') {
                    carriageReturnIndex = offset;
                } else if (alphabet[offset] == ' ') {
                    spaceIndex = offset;
                } else if (alphabet[offset] == '\n') {
                    newlineIndex = offset;
                }
            }

            // Read the palette
            paletteFlag = readBit();

            // Color 0 is always black; the flag allows up to 16 colors.
            paletteSize = 1;

            if (paletteFlag == 1) {
                paletteSize = readBits(4) + 1;
            }

            palette = new int[paletteSize];
            palette[0] = 0;

            for (offset = 1; offset < paletteSize; ++offset) {
                palette[offset] = readBits(32);
            }

            // Read the language, author, title and comment
            language = null;

            char[] temp = new char[3];

            for (offset = 0; offset < 3; ++offset) {
                temp[offset] = (char) readBits(16);
            }

            language = new String(temp);

            // These strings are decoded through readSymbol, so they advance outputPosition; it is
            // reset further down.
            author = readString(readBits(8));
            title = readString(readBits(8));
            comment = readString(readBits(8));

            // Read total length
            totalLength = readBits(32);

            // Read the Table of Contents, if any
            linkCount = readBits(16);

            if (linkCount > 0) {
                linkParents = new short[linkCount];
                linkPositions = new int[linkCount];
                linkNames = new String[linkCount];
                linkNameLengths = new short[linkCount];

                for (state = 0; state < linkCount; ++state) {
                    linkParents[state] = (short) readBits(16);
                    linkPositions[state] = readBits(32);
                    linkNameLengths[state] = (short) readBits(8);
                    linkNames[state] = readString(linkNameLengths[state]);
                }
            } else {
                linkParents = null;
                linkPositions = null;
                linkNames = null;
                linkNameLengths = null;
            }

            // Put pointer to byte boundary
            while ((bitPosition & 0x7) != 0) {
                readBit();
            }

            // Initialize registers with defaults
            registers[1] = 0;
            registers[2] = 1;
            registers[0] = 0;
            registers[3] = 1;
            registers[4] = 1;
            registers[5] = 1;
            registers[6] = 0;
            registers[8] = 0;
            registers[9] = 100;
            registers[10] = 100;
            registers[13] = -666;

            // Read the configuration for registers from the bookfile
            registerCount = readBits(8);

            // This overwrites registers 0..count-1. A count above 14 throws, and the outer handler
            // then leaves all later fields unset.
            for (state = 0; state < registerCount; ++state) {
                registers[state] = readBits(32);
            }

            // Registers 6 and 7 are cleared whatever the file holds, but the saved record can
            // still set them.
            registers[7] = 0;
            registers[6] = 0;

            // Load saved register values from the setup record
            try {
                // Record 1 holds 14 big-endian ints written by saveRegisters. Any failure here
                // keeps the values from the file.
                RecordStore store = RecordStore.openRecordStore("props", true);
                if (store.getNumRecords() > 0) {
                    byte[] bytes = store.getRecord(1);
                    ByteArrayInputStream is = new ByteArrayInputStream(bytes);
                    DataInputStream di = new DataInputStream(is);
                    // A shorter record overrides only the leading registers.
                    int recLen = bytes.length / 4;
                    for (int i = 0; i < recLen; ++i) {
                        registers[i] = di.readInt();
                    }
                    di.close();
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }

            // Get the character ranges for linear text
            baseOffset = readBits(32);
            textStart = baseOffset + readBits(16);

            // alignBits bits are skipped so that dataStart falls where the block sizes in "/h" are
            // counted from.
            int alignBits = readBits(8);
            leadOffset = readBits(16);

            // Skip the given number of unused bits
            for (; alignBits > 0; --alignBits) {
                readBit();
            }

            // Compressed text data starts here
            dataStart = bitPosition;

            DataInputStream lookupStream = new DataInputStream(getClass().getResourceAsStream("/h"));

            try {
                lookupBuffer = new byte[1024];

                if (lookupBuffer != null) {
                    int totalRead = 0;

                    // The length of "/h" is not known in advance, so it is read through once to
                    // count its bytes and then reopened to reach the 5-byte trailer.
                    while ((bytesRead = lookupStream.read(lookupBuffer, 0, lookupBuffer.length)) > 0) {
                        totalRead += bytesRead;
                    }

                    totalRead -= 5;

                    // Reopen and skip to the 5-byte trailer
                    lookupStream.close();
                    lookupStream = new DataInputStream(getClass().getResourceAsStream("/h"));

                    // Example: a 3000-byte "/h" gives 2995; two 1024-byte reads leave 947, then
                    // those 947 bytes are read and finally the trailer.
                    while (totalRead > lookupBuffer.length) {
                        totalRead -= lookupStream.read(lookupBuffer, 0, lookupBuffer.length);
                    }

                    lookupStream.read(lookupBuffer, 0, totalRead);
                    lookupStream.read(lookupBuffer, 0, 5);

                    // The trailer is one byte of entry width followed by a 4-byte little-endian
                    // length.
                    lookupWidth = (lookupBuffer[0] & 0xFF);
                    textLength = (lookupBuffer[1] & 0xFF)
                            | ((lookupBuffer[2] & 0xFF) << 8)
                            | ((lookupBuffer[3] & 0xFF) << 16)
                            | ((lookupBuffer[4] & 0xFF) << 24);
                    // byteAt serves only positions in [textStart, textEnd).
                    textEnd = textStart + textLength;
                }

                lookupStream.close();
            } catch (Exception e) {
            }

            // Decoding the header strings advanced outputPosition, so it is reset here.
            outputPosition = baseOffset;
            // Registers 11 and 12 are forced to 128 even when a saved record set them.
            registers[11] = 128;
            registers[12] = 128;

            // Register 13 still holding -666 means neither the file nor the record supplied a
            // position.
            if (registers[13] == -666) {
                resumePosition = textStart;
            } else {
                resumePosition = registers[13];
            }
            // Once the resume position is chosen, register 13 is overwritten, so the next
            // saveRegisters stores textStart unless it is changed in between.
            registers[13] = textStart;
        } catch (Exception e) {
        }
    }

    // Read next bit from bitstream
    public final int readBit() {
        int bit;

        // A byte is loaded only on a byte boundary, and its bits are returned least significant
        // first.
        if ((bitPosition & 0x07) == 0) {
            // This is the bit index within the current 1024-byte block (8192 bits).
            int bufferIndex = bitPosition & 0x1fff;

            if (bufferIndex == 0) {
                // Every 131072 bits (16 blocks) reading moves to the next resource; for example,
                // bitPosition 131072 opens "/1".
                if ((bitPosition & 0x1ffff) == 0) {

                    int resourceNumber = bitPosition >> 17;

                    try {
                        bitStream.close();

                        bitStream = null;
                    } catch (Exception e) {
                    }

                    bitStream = new DataInputStream(getClass().getResourceAsStream("/" + Integer.toString(resourceNumber)));
                }

                try {
                    // A failed read leaves the previous buffer contents in place.
                    bitStream.read(readBuffer, 0, 1024);
                } catch (Exception e) {
                }
            }

            currentByte = readBuffer[bufferIndex >> 3];
        }

        // The signed shift sign-extends, but at most 8 bits are used per loaded byte, so only real
        // bits reach bit 0.
        bit = currentByte & 1;
        currentByte = (byte) (currentByte >> 1);
        ++bitPosition;

        return bit;
    }

    // Read given number of bits
    public final int readBits(int bitCount) {
        int value;
        int i;

        value = 0;

        for (i = 0; i < bitCount; ++i) {
            // The first bit read ends up most significant; a bitCount of 0 returns 0.
            value = (value << 1) | readBit();
        }

        return value;
    }

    // Move to given bit position offset
    public final void seekToBit(int bitOffset) {
        // block is the index of the 1024-byte block. Example: bitOffset 270000 gives block 32, so
        // resource 2, block 0 within it, and 7856 bits left to consume.
        int block = bitOffset >> 13 & 0x7ffff;

        try {
            bitStream.close();
            bitStream = null;
        } catch (Exception e) {
        }

        // Each resource file holds 16 blocks of 1024 bytes
        bitStream = new DataInputStream(getClass().getResourceAsStream(Integer.toString(block >> 4)));

        int blockInResource = block & 0xf;
        int fillCount = 0;

        try {
            // These reads only move the stream past the earlier blocks. The target block is loaded
            // by the first readBit, because bitPosition is set to a block boundary.
            for (fillCount = 0; fillCount < blockInResource; ++fillCount) {
                bitStream.read(readBuffer, 0, 1024);
            }
        } catch (Exception ex) {
        }

        int remaining = bitOffset & 0x1fff;

        bitPosition = block * 1024 * 8;

        // Bits are consumed one at a time so that currentByte is left aligned with bitPosition.
        while (remaining > 0) {
            readBit();
            --remaining;
        }
    }

    // Decode the next symbol using the symbol tree
    public final int readSymbol() {
        int outputChar = 0;
        int nextState;
        int readState;
        byte tableValue;

        // At the root a new chain begins: 5 low state bits come from the stream, and the walk
        // below supplies the upper 7 bits.
        if (symbolState == rootState) {
            symbolState = readBits(5);
            outputChar = 0;

            // Each leading-section byte with bit 7 clear moves the index by 1 + value, plus 1 more
            // when the stream bit is 1. A byte with bit 7 set ends the walk.
            for (tableValue = packedTable[outputChar]; (tableValue & 0x80) == 0; tableValue = packedTable[outputChar]) {
                outputChar += 1 + tableValue + readBit();
            }

            symbolState |= (tableValue & 0x7f) << 5;
        }

        // Section A gives the symbol and section B the upper 8 bits of the next state. Section C
        // gives the lower 4 bits, taken from the low nibble for even states and the high nibble
        // for odd ones; the & 0xf drops the sign extension.
        outputChar = packedTable[tableOffsetA + symbolState] & 255;
        nextState = packedTable[tableOffsetB + symbolState] & 255;
        readState = packedTable[tableOffsetC + (symbolState >> 1)];

        if ((symbolState & 1) == 1) {
            readState >>= 4;
        }

        symbolState = (nextState << 4) | (readState & 0xf);

        // Every symbol is counted, including those in header strings.
        ++outputPosition;

        return outputChar;
    }

    // Seek the decoder to the given text position; returns the position of the last tree-root boundary reached
    public final int locate(int offset) {
        int i, k, startPosition, block, newLocation, remainder;

        startPosition = 0;
        // The offset is made relative to baseOffset. The blocks below are 1024 characters each.
        remainder = offset - baseOffset;

        DataInputStream lookupStream = new DataInputStream(getClass().getResourceAsStream("h"));

        try {
            newLocation = dataStart;
            block = remainder >> 10;

            // Sum the compressed sizes of all preceding 1024-character blocks
            for (i = 0; i < block; ++i) {
                k = 0;

                // Each entry is lookupWidth little-endian bytes giving one block's compressed size
                // in bits. Entries are read in order from the start of "/h", so entry n belongs to
                // block n.
                lookupStream.read(lookupBuffer, 0, lookupWidth);

                while (k < lookupWidth) {
                    newLocation += (lookupBuffer[k] & 0xff) << (k * 8);
                    ++k;
                }
            }

            lookupStream.close();

            seekToBit(newLocation);

            // A block begins a fresh chain, so the tree is reset to the root.
            symbolState = rootState;
            remainder &= 1023;
            outputPosition = (offset - baseOffset) & ~1023;

            // Block 0's data begins leadOffset characters into the block.
            if (block == 0) {
                remainder -= leadOffset;
                outputPosition += leadOffset;
            }

            scan:
            while (true) {
                startPosition = outputPosition;

                // If the offset lies inside block 0's lead, remainder is not positive and nothing
                // is decoded.
                while (remainder > 0) {
                    if (readSymbol() == carriageReturnIndex) {
                        // Skip embedded item: type byte, length, data bytes
                        readBits(8);
                        int dataLen = readBits(32);

                        for (i = 0; i < dataLen; ++i) {
                            readBits(8);
                        }
                    }

                    --remainder;

                    // A chain ends here, so the next symbol is a point where decoding can restart;
                    // it is recorded as startPosition.
                    if (symbolState == rootState) {
                        continue scan;
                    }
                }

                break;
            }

            outputPosition = textStart + offset - baseOffset;
        } catch (Exception ex) {
        }

        // This is 0 if an exception occurred before the scan.
        return startPosition;
    }

    // Query the link table; query selects the kind of query
    public final int lookupLink(int query, int key) {
        int i, result;
        int candidate;
        short parent;

        // The key is truncated to 16 bits to compare with the short linkParents.
        parent = (short) key;
        result = -1;

        switch (query) {
            case 2:
                // Cases 2 and 5 index the arrays directly; those arrays are null when linkCount is
                // 0.
                result = linkParents[key];

                break;
            case 1:
                for (i = 0; i < linkCount; ++i) {
                    // The result < 0 test keeps the first match.
                    if (linkParents[i] == parent && result < 0) {
                        result = i;
                    }
                }
                break;
            case 5:
                result = linkPositions[key];

                break;
            case 0:
                // Length of the first run of entries with the given parent
                result = 0;

                for (i = 0; i < linkCount && result == 0; ++i) {
                    for (candidate = i; candidate < linkCount && linkParents[candidate] == parent; ++candidate) {
                        ++result;
                    }
                }

                break;
            case 4:
                // The result is -1 for the last entry or when the next entry has a different
                // parent.
                if ((key >= (linkCount - 1)) || (linkParents[(key + 1)] != linkParents[key])) {
                    break;
                }

                result = key + 1;

                break;
            case 3:
                // The result is -1 for the first entry or when the previous entry has a different
                // parent.
                if ((key <= 0) || (linkParents[(key - 1)] != linkParents[key])) {
                    break;
                }

                result = key - 1;
                break;
        }

        // An unknown query returns -1.
        return result;
    }

    // Name of a link
    public final String getLinkName(int index) {
        return linkNames[index];
    }

    // Read string of given length from the compressed symbol stream
    protected final String readString(int charCount) {
        // Here charCount is the parameter, which hides the alphabet-size field. A count of 0 gives
        // an empty string.
        char[] chars = new char[charCount];

        for (int i = 0; i < charCount; ++i) {
            chars[i] = alphabet[readSymbol()];
        }

        return new String(chars);
    }

    // Save configuration register values to memory
    final void saveRegisters() {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);

            // Always 14 ints (56 bytes) are written, matching what the constructor reads back.
            for (int i = 0; i < 14; ++i) {
                dos.writeInt(registers[i]);
            }

            dos.flush();
            dos.close();

            byte[] bytes = os.toByteArray();

            try {
                RecordStore store = RecordStore.openRecordStore("props", true);
                // Only record 1 is read and written. The first addRecord in an empty store
                // receives ID 1.
                try {
                    if (store.getNumRecords() > 0) {
                        store.setRecord(1, bytes, 0, bytes.length);
                    } else {
                        store.addRecord(bytes, 0, bytes.length);
                    }
                } finally {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        } catch (Exception ex) {
        }
    }
}
