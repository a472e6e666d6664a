import javax.microedition.lcdui.Image;

/**
 * Adds a circular window of recently decoded symbols and a size-budgeted cache of embedded items,
 * where each item is a header and bytes following a carriage-return marker.
 */
public abstract class BookImageCache extends CompactBookCanvas {

    // Decompressed text character cache (circular buffer)
    protected byte[] window = null;             // Decompressed character buffer
    protected int windowSize;                // Size of character buffer
    protected int windowPos;                 // Current write position in buffer

    // Image cache
    public int cacheCount;                 // Number of currently cached items
    protected int[] cacheTypes = null;        // Type of each cached item (1=image, 2=raw data)
    protected int[] cacheDims = null;         // Dimensions or auxiliary data per cached item
    protected int[] cacheLoadedDims = null;       // Dimensions kept once the item is loaded
    protected int[] cacheKeys = null;         // Source position keys for cached items
    protected int[] cacheSizes = null;        // Size in bytes of each cached item
    protected byte[][] cacheData = null; // Raw binary data for images/files
    protected Image[] cacheImages = null;         // Decoded image objects
    public int cacheBudget;                 // Maximum cache memory in bytes
    public int cacheUsed;                   // Estimated current cache memory usage

    public BookImageCache() {
        // The window takes a tenth of free memory, and the cache budget seven tenths of it.
        setBufferSize((int) Runtime.getRuntime().freeMemory() / 10, (int) (Runtime.getRuntime().freeMemory() * 7 / 10));
    }

    // Load item identified by absolute position, returning cache slot index
    protected final int loadImage(int position) {
        int emptySlot;
        int slot;

        emptySlot = -1;

        // Check if item is already in cache
        for (int i = 0; i < cacheCount; ++i) {
            // A key of -1 marks a free slot; the last free slot found is reused.
            if (cacheKeys[i] == position) {
                return i; // Cache hit, return existing slot
            }

            if (cacheKeys[i] == -1) {
                emptySlot = i; // Remember empty slot
            }
        }

        // No empty slot found, grow cache arrays by one
        if (emptySlot < 0) {
            // All seven arrays grow together, so a slot index means the same item in each. Every
            // array length must stay equal to cacheCount.
            int[] expanded = new int[cacheCount + 1];

            if (cacheTypes != null) {
                System.arraycopy(cacheTypes, 0, expanded, 0, cacheCount);
                cacheTypes = null;
            }

            cacheTypes = expanded;
            cacheTypes[cacheCount] = 0;

            expanded = new int[cacheCount + 1];

            if (cacheDims != null) {
                System.arraycopy(cacheDims, 0, expanded, 0, cacheCount);
                cacheDims = null;
            }

            cacheDims = expanded;
            cacheDims[cacheCount] = 0;

            expanded = new int[cacheCount + 1];

            if (cacheLoadedDims != null) {
                System.arraycopy(cacheLoadedDims, 0, expanded, 0, cacheCount);
                cacheLoadedDims = null;
            }

            cacheLoadedDims = expanded;
            cacheLoadedDims[cacheCount] = 0;

            expanded = new int[cacheCount + 1];

            if (cacheKeys != null) {
                System.arraycopy(cacheKeys, 0, expanded, 0, cacheCount);
                cacheKeys = null;
            }

            cacheKeys = expanded;
            cacheKeys[cacheCount] = -1;

            expanded = new int[cacheCount + 1];

            if (cacheSizes != null) {
                System.arraycopy(cacheSizes, 0, expanded, 0, cacheCount);
                cacheSizes = null;
            }

            cacheSizes = expanded;
            cacheSizes[cacheCount] = -1;

            byte[][] expandedData = new byte[cacheCount + 1][];

            if (cacheData != null) {
                System.arraycopy(cacheData, 0, expandedData, 0, cacheCount);
                cacheData = null;
            }

            cacheData = expandedData;
            cacheData[cacheCount] = null;
            Image[] expandedImages = new Image[cacheCount + 1];

            if (cacheImages != null) {
                System.arraycopy(cacheImages, 0, expandedImages, 0, cacheCount);
                cacheImages = null;
            }

            cacheImages = expandedImages;
            cacheImages[cacheCount] = null;

            emptySlot = cacheCount++;
        }

        slot = emptySlot;
        cacheKeys[slot] = position;

        boolean needsDecompress = false;

        // If requested position differs from current output position, re-decompress
        if (position != outputPosition - 1) {
            needsDecompress = true;
        }

        int savedPosition = outputPosition;

        if (needsDecompress) {
            locate(position);
            readSymbol();
        }

        // Read the item type and size header
        cacheTypes[slot] = readBits(8);
        cacheSizes[slot] = readBits(32);

        // endBit is the first bit after the item: size counts the bytes after the 40-bit type and
        // size header. For example, size 1004 gives 8032 bits.
        int endBit = bitPosition + (cacheSizes[slot] << 3);

        // Read dimensions for image/file types
        switch (cacheTypes[slot]) {
            case 2: // File type
            case 1: // Image type
                cacheDims[slot] = readBits(32);

                // The dimensions word counts towards the item size
                cacheSizes[slot] -= 4;

                break;
        }

        // Find room in cache by erasing items with lowest position until there is sufficient space
        while (true) {
            // The new item's estimate is taken before its bytes are read; for images it is based
            // on the stored dimensions.
            if (cacheUsed + estimateSize(slot) >= cacheBudget) {
                // The starting value exceeds totalLength, so the held slot with the lowest key is
                // selected. Free slots (key -1) and the slot being loaded are passed over.
                int lowestKey = totalLength + 1977;
                int dropSlot = -1;

                for (int i = 0; i < cacheCount; ++i) {
                    if (i != slot && cacheKeys[i] >= 0 && cacheKeys[i] < lowestKey) {
                        lowestKey = cacheKeys[i];
                        dropSlot = i;
                    }
                }

                if (dropSlot < 0) {
                    break; // Nothing else to evict
                }

                // Decrement used size and free memory references
                cacheUsed -= estimateSize(dropSlot);

                if (cacheData[dropSlot] != null) {
                    cacheData[dropSlot] = null;
                }

                if (cacheImages[dropSlot] != null) {
                    cacheImages[dropSlot] = null;
                }

                // Mark the slot as empty
                cacheKeys[dropSlot] = -1;
            } else {
                break; // Sufficient space, proceed with caching
            }
        }

        // Release any existing image before recaching
        cacheImages[slot] = null;

        // Read raw data bytes from the compressed stream
        if (cacheSizes[slot] > 0) {
            cacheData[slot] = new byte[cacheSizes[slot]];

            if (cacheData[slot] != null) {
                for (int i = 0; i < cacheSizes[slot]; ++i) {
                    cacheData[slot][i] = (byte) readBits(8);
                }
            }
        }

        // Decode the image object based on type
        cacheImages[slot] = null;

        switch (cacheTypes[slot]) {
            case 1: // Decode as image
                try {
                    // The raw bytes are dropped afterwards either way.
                    cacheImages[slot] = Image.createImage(cacheData[slot], 0, cacheSizes[slot]);
                } catch (Exception e) {
                    cacheImages[slot] = null;
                }

                cacheData[slot] = null;

                if (cacheImages[slot] == null) {
                    // 0x80008 packs width 8 and height 8 in the layout estimateSize reads.
                    cacheDims[slot] = 0x80008;
                }

                break;
            case 2: // Keep as raw file data
                break;
            default:
                cacheDims[slot] = 0x80008;
                break;
        }

        // Every kept item counts by the same estimate that its eviction takes off again.
        cacheUsed += estimateSize(slot);

        // Re-decompress to original position
        if (needsDecompress) {
            // Relocating moved the decoder, so it returns to the saved position. Reading in place
            // ends at endBit unless fewer bytes were consumed, for example with a non-positive
            // size.
            locate(savedPosition);
        } else if (bitPosition != endBit) {
            // Seek past the loaded item without re-decompressing
            seekToBit(endBit);
        }

        // Keep the dimensions the item was loaded with
        cacheLoadedDims[slot] = cacheDims[slot];

        return slot;
    }

    // Release all cached items and free arrays
    protected final void clearCache() {
        if (cacheTypes != null) {
            cacheTypes = null;
        }

        if (cacheDims != null) {
            cacheDims = null;
        }

        if (cacheLoadedDims != null) {
            cacheLoadedDims = null;
        }

        if (cacheKeys != null) {
            cacheKeys = null;
        }

        if (cacheSizes != null) {
            cacheSizes = null;
        }

        if (cacheData != null) {
            cacheData = null;
        }

        if (cacheImages != null) {
            cacheImages = null;
        }

        // Every slot index handed out earlier becomes invalid.
        cacheCount = 0;
        cacheUsed = 0;
    }

    // Estimate memory footprint for a cached item
    protected final int estimateSize(int slot) {
        // Example: a 100 by 50 image is estimated at 32 + 15000 = 15032 bytes.
        int total = cacheSizes[slot] + 32; // 32 bytes of overhead per item

        switch (cacheTypes[slot]) {
            case 2:
                // Raw file data size
                total = cacheSizes[slot];
                break;
            case 1:
                // The low 16 bits hold the width and the high 16 bits the height.
                int width = cacheDims[slot] & 0xffff;
                int height = (cacheDims[slot] >> 16) & 0xffff;
                int overhead = total - cacheSizes[slot];
                return overhead + (width * height * 3); // Estimate RGB pixel data
        }

        return total;
    }

    // Allocate circular buffer and initialize image cache
    public final void setBufferSize(int size, int budget) {
        if (window != null) {
            window = null;
        }

        clearCache();

        // A size of 0 or less leaves window null and the budget unchanged, with the cache already
        // cleared.
        if (size > 0) {
            windowSize = size;
            windowPos = 0;
            window = new byte[windowSize];
            cacheBudget = budget;
            cacheCount = 0;
        }
    }

    // Fetch decompressed character at given text position via circular cache
    public final int byteAt(int position) {
        // The result is -1 outside [textStart, textEnd).
        if ((position < textStart) || (position >= textEnd)) {
            return -1;
        }

        // If requested position is outside circular buffer range, reload
        if ((outputPosition - position) > windowSize) {
            // Decoding forward from here refills the window up to the requested position; the
            // start is clamped at 0.
            int seekStart = position - windowSize + 1;

            if (seekStart < 0) {
                seekStart = 0;
            }

            locate(seekStart);
            windowPos = 0;
            clearCache();
        }

        // Decompress forward to the requested position
        while (position >= outputPosition) {
            int charValue = readSymbol();

            // Detect and cache images triggered by carriage-return markers
            if (charValue == carriageReturnIndex) {
                // The marker sits at outputPosition - 1, so loadImage reads the item in place and
                // the stream resumes after it.
                loadImage(outputPosition - 1);
            }

            // The alphabet index (0..255) is stored as a byte; the & 0xff on return undoes the
            // sign.
            window[windowPos] = (byte) charValue;
            ++windowPos;

            // Wrap around circular buffer
            if (windowPos == windowSize) {
                windowPos = 0;
            }
        }

        // Map outputPosition to actual window index
        int index = windowPos - (outputPosition - position);

        while (index < 0) {
            index += windowSize;
        }

        return window[index] & 0xff;
    }
}
