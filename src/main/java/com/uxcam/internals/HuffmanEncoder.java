/*
 * Encodes symbols with a Huffman code taken from a HuffmanTableBuilder. Each code is stored
 * left-aligned in a 32-bit int, with its bit length in the parallel lengths array at the same
 * index. writeSymbol maps a symbol to that index through the builder's symbolToIndex map and
 * writes the code's bits to a BitWriter. The constructor also runs fillTable. fillTable builds
 * byte-indexed lookup tables in IntLists, and each slot holds a code index plus the bits still to
 * consume, or the offset of a nested table for longer codes.
 */
package com.uxcam.internals;

import java.util.Arrays;

public final class HuffmanEncoder {
    public final HuffmanTableBuilder builder;
    public final int[] codes;
    public final int[] lengths;

    public HuffmanEncoder(HuffmanTableBuilder tableBuilder, int[] codes, int[] lengths) {
        this.builder = tableBuilder;
        this.codes = codes;
        this.lengths = lengths;
        IntList symbolTable = new IntList();
        IntList lengthTable = new IntList();
        fillTable(0, 0, 0, symbolTable, lengthTable);
        symbolTable.toArray();
        lengthTable.toArray();
    }

    // Builds one 256-entry lookup table per byte level of the codes; returns the end of the used table space.
    public final int fillTable(int tableStart, int level, int prefix, IntList symbolTable, IntList lengthTable) {
        // Sizes one table level; when the 256 slots don't fit, each array grows to tableStart +
        // 384, which leaves 128 entries of headroom past this level.
        int tableEnd = tableStart + 256;
        int[] symbolArray = symbolTable.array;
        if (tableEnd > symbolArray.length) {
            int[] grownSymbols = new int[tableStart + 384];
            System.arraycopy(symbolArray, 0, grownSymbols, 0, symbolArray.length);
            symbolTable.array = grownSymbols;
        }
        // Marks every slot empty with -1, so the sub-table check further down can tell whether a
        // nested table already exists for a slot.
        Arrays.fill(symbolTable.array, tableStart, tableEnd, -1);
        symbolTable.size = Math.max(symbolTable.size, tableEnd);
        int[] lengthArray = lengthTable.array;
        if (tableEnd > lengthArray.length) {
            int[] grownLengths = new int[tableStart + 384];
            System.arraycopy(lengthArray, 0, grownLengths, 0, lengthArray.length);
            lengthTable.array = grownLengths;
        }
        Arrays.fill(lengthTable.array, tableStart, tableEnd, 0);
        lengthTable.size = Math.max(lengthTable.size, tableEnd);
        // The number of leading code bits already resolved by the parent levels: 0 at the root, 8
        // one level down, 16 two levels down.
        int consumedBits = level << 3;
        for (int index = 0; index < this.lengths.length; index++) {
            int codeLength = this.lengths[index];
            // A code belongs here only if it is longer than the bits already consumed and, below
            // the root, its top consumedBits equal this table's prefix. The level guard matters
            // because Java masks shift counts, so >>> 32 would shift by 0.
            if (codeLength > consumedBits && (level <= 0 || (this.codes[index] >>> (32 - consumedBits)) == prefix)) {
                // Keeps the top consumedBits + 8 bits, and its low byte is the slot. For code
                // "101" at the root, the code is 0xA0000000, which gives nextPrefix 0xA0 and slot
                // 160.
                int nextPrefix = this.codes[index] >>> (24 - consumedBits);
                int slot = nextPrefix & 255;
                int remainingBits = codeLength - consumedBits;
                if (remainingBits <= 8) {
                    // Fills every slot whose top remainingBits match, because the remaining low
                    // bits are free. For "101" that is 1 << 5 = 32 slots, 160 to 191, each holding
                    // the code index and length 3.
                    for (int fill = 0; fill < (1 << (8 - remainingBits)); fill++) {
                        int entry = tableStart + slot + fill;
                        symbolTable.array[entry] = index;
                        lengthTable.array[entry] = remainingBits;
                    }
                } else {
                    // A code with more than 8 bits left gets a nested table at the current end.
                    // That offset goes into the slot instead of a code index. It is created once
                    // per slot, and the recursive call returns the new end.
                    int entry = slot + tableStart;
                    int[] symbols = symbolTable.array;
                    if (symbols[entry] == -1) {
                        symbols[entry] = tableEnd;
                        tableEnd = fillTable(tableEnd, level + 1, nextPrefix, symbolTable, lengthTable);
                    }
                }
            }
        }
        return tableEnd;
    }

    public final void writeSymbol(BitWriter writer, int symbol) {
        // Reads the symbol's code index from the builder's symbolToIndex values array, which is
        // indexed by symbol.
        int[] indices = this.builder.symbolToIndex.values;
        int codeIndex = (symbol < indices.length ? indices : null)[symbol];
        int code = this.codes[codeIndex];
        int length = this.lengths[codeIndex];
        // Right-aligns the left-aligned code so that only its length bits are written. For
        // example, 0xA0000000 with length 3 writes 0b101.
        writer.writeBits(code >>> (32 - length), length);
    }
}
