/*
 * Collects Huffman codes, each given as a string of '0' and '1' characters and bound to a symbol.
 * build passes the collected codes and lengths to a new HuffmanEncoder.
 */
package com.uxcam.internals;

public final class HuffmanTableBuilder {
    public final IntMap symbolToIndex;
    public final IntMap indexToSymbol;
    public final IntList codes;
    public final IntList lengths;

    public HuffmanTableBuilder() {
        this.symbolToIndex = new IntMap();
        this.indexToSymbol = new IntMap();
        this.codes = new IntList();
        this.lengths = new IntList();
    }

    public final HuffmanTableBuilder addCode(String bits, int symbol) {
        int parseInt = Integer.parseInt(bits, 2);
        int length = bits.length();
        // Left-aligns the code in 32 bits, so "101" becomes 5 << 29; the encoder depends on this
        // layout.
        this.codes.add(parseInt << (32 - length));
        this.lengths.add(length);
        // Both maps use the code's position in codes, which links the symbol to its code and
        // length.
        this.symbolToIndex.put(symbol, this.codes.size - 1);
        this.indexToSymbol.put(this.codes.size - 1, symbol);
        return this;
    }

    public final HuffmanEncoder build() {
        return new HuffmanEncoder(this, this.codes.toArray(), this.lengths.toArray());
    }
}
