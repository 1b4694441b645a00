/*
 * Generates two-dimensional gradient noise from a string seed: the constructor seeds a 48-bit
 * linear congruential generator with the seed's hash and fills a 512-entry permutation table.
 * perlinMatrix then samples noise() over an integer grid, and each sample hashes the corners of
 * its lattice cell through that table. The same seed string always yields the same table and so
 * the same matrix.
 */
package com.lannonia.lightdj;

import java.util.ArrayList;

public class Perlin2D {
    /**
     * Holds 512 values, each 0 to 254, because drand48() stays below 1.0 and the cast truncates;
     * noise() indexes it with at most 254 + 255 + 1 = 510, so lookups stay inside the table.
     */
    private ArrayList<Integer> permutation;
    private long seedLong;

    public Perlin2D(String seed) {
        this.permutation = new ArrayList<>();
        this.srand48(seed.hashCode());

        for(int index = 0; index < 512; index++) {
            this.permutation.add((int) (this.drand48() * 255));
        }
    }

    private void srand48(long seedval)
    {
        this.seedLong = (( seedval & 0xFFFFFFFF ) << 16) | 0x330E;
    }

    // returns non-negative IEEE double float value in interval [0.0,1.0)
    private double drand48()
    {
        final long a = 0x5DEECE66DL;
        final long c = 0xBL;
        final long m = 1L << 48;

        // Advances the generator; masking with m-1 keeps the low 48 bits, which is the modulo 2^48
        // step.
        this.seedLong = ( this.seedLong * a + c ) & (m-1);

        return ((double)this.seedLong / (double)m);
    }

    private float noise (float x, float y) {
        int X = this.fastfloor(x), Y = this.fastfloor(y);
        x = x - X; y = y - Y;
        // Keeps cell coordinates in 0..255 so the X+1 and Y+1 lookups stay inside the table;
        // coordinates 256 apart get the same hashes, so the noise repeats with that period.
        X = X & 255; Y = Y & 255;
        float u = this.fade(x), v = this.fade(y);

        int s = this.permutation.get(this.permutation.get(X) + Y);
        int a = this.permutation.get(this.permutation.get(X) + Y + 1);
        int b = this.permutation.get(this.permutation.get(X+1) + Y);
        int c = this.permutation.get(this.permutation.get(X+1) + Y + 1);

        float fadeS = this.grad(s, x, y);
        float fadeB = this.grad(b, x - 1, y);
        float fadeA = this.grad(a, x, y-1);
        float fadeC = this.grad(c, x-1, y-1);

        float lerpX = this.lerp(fadeS, fadeB, u);
        float lerpY = this.lerp(fadeA, fadeC, u);

        float lerpFinal = this.lerp(lerpX, lerpY, v);

        // Shifts the blended gradient up by one and halves it, moving it toward the 0..1 range.
        return (1 + lerpFinal) / 2;
    }

    /**
     * Both ranges are inclusive, so the result holds maxX+1 lists of maxY+1 values each; with
     * scale 1 every sample falls on a lattice point, where the fractional offsets are zero and
     * every value comes out 0.5.
     */
    public ArrayList<ArrayList<Float>> perlinMatrix(int maxX, int maxY, float scale) {
        ArrayList<ArrayList<Float>> xMatrix = new ArrayList<>();
        for(int x = 0; x <= maxX; x++) {
            ArrayList<Float> yList = new ArrayList<>();
            for(int y = 0; y <= maxY; y++) {
                yList.add(this.noise((float)x / scale, (float)y / scale));
            }
            xMatrix.add(yList);
        }
        return xMatrix;
    }

    private float fade(float t) { return t * t * t * (t * (t * 6 - 15) + 10); }
    /**
     * A plain cast rounds toward zero, so negative inputs subtract one first; for example -0.5
     * becomes -1.
     */
    private int fastfloor(float n) { return n >= 0 ? (int)n : (int)(n - 1); }

    private float grad(int hash, float x, float y) {
        switch(hash & 3) {
            case 0: return  x + y;
            case 1: return -x + y;
            case 2: return  x - y;
            case 3: return -x - y;
            default: return 0;
        }
    }

    private float lerp (float a, float b, float x) { return a + x * (b - a); }
}
