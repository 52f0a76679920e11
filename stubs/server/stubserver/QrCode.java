// Stand-in for the app's backend (part of stubserver.BackendServer): draws the QR code PNG that the
// server hands out as a group's groupCode. Version 2, error correction level L, byte mode, mask 0.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class QrCode {

    private static final int SIZE = 25, DATA = 34, ECC = 10, SCALE = 8, QUIET = 4;

    private final boolean[][] dark = new boolean[SIZE][SIZE];
    private final boolean[][] fixed = new boolean[SIZE][SIZE];

    /** A PNG of the QR code holding text (at most 32 UTF-8 bytes). */
    static byte[] png(String text) throws IOException {
        QrCode q = new QrCode(text.getBytes(StandardCharsets.UTF_8));
        int side = (SIZE + 2 * QUIET) * SCALE;
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++) {
                int r = y / SCALE - QUIET, c = x / SCALE - QUIET;
                boolean black = r >= 0 && c >= 0 && r < SIZE && c < SIZE && q.dark[r][c];
                img.setRGB(x, y, black ? 0xFF000000 : 0xFFFFFFFF);
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private QrCode(byte[] text) {
        if (text.length > 32)
            throw new IllegalArgumentException("QR text too long");
        byte[] words = new byte[DATA + ECC];
        int[] bit = {0};
        put(words, bit, 4, 4);
        put(words, bit, text.length, 8);
        for (byte b : text)
            put(words, bit, b & 0xFF, 8);
        put(words, bit, 0, Math.min(4, DATA * 8 - bit[0]));
        bit[0] = (bit[0] + 7) / 8 * 8;
        for (int pad = 0xEC; bit[0] < DATA * 8; pad ^= 0xEC ^ 0x11)
            put(words, bit, pad, 8);
        System.arraycopy(eccOf(words), 0, words, DATA, ECC);

        finder(0, 0);
        finder(0, SIZE - 7);
        finder(SIZE - 7, 0);
        for (int r = -2; r <= 2; r++)
            for (int c = -2; c <= 2; c++)
                set(18 + r, 18 + c, Math.max(Math.abs(r), Math.abs(c)) != 1);
        for (int i = 8; i < SIZE - 8; i++) {
            set(6, i, i % 2 == 0);
            set(i, 6, i % 2 == 0);
        }
        format();

        int i = 0;
        for (int right = SIZE - 1; right >= 1; right -= 2) {
            if (right == 6)
                right = 5;
            boolean up = ((right + 1) & 2) == 0;
            for (int v = 0; v < SIZE; v++)
                for (int j = 0; j < 2; j++) {
                    int c = right - j, r = up ? SIZE - 1 - v : v;
                    if (fixed[r][c])
                        continue;
                    boolean on = i < words.length * 8 && ((words[i >> 3] >> (7 - (i & 7))) & 1) != 0;
                    i++;
                    dark[r][c] = on ^ ((r + c) % 2 == 0);
                }
        }
    }

    private static void put(byte[] words, int[] bit, int value, int len) {
        for (int k = len - 1; k >= 0; k--, bit[0]++)
            if (((value >> k) & 1) != 0)
                words[bit[0] >> 3] |= (byte) (0x80 >> (bit[0] & 7));
    }

    private void set(int r, int c, boolean on) {
        dark[r][c] = on;
        fixed[r][c] = true;
    }

    private void finder(int top, int left) {
        for (int r = -1; r <= 7; r++)
            for (int c = -1; c <= 7; c++) {
                int y = top + r, x = left + c;
                if (y < 0 || x < 0 || y >= SIZE || x >= SIZE)
                    continue;
                int ring = Math.max(Math.abs(r - 3), Math.abs(c - 3));
                set(y, x, ring != 2 && ring != 4);
            }
    }

    /** Format bits for level L (01) and mask 0, at both places, plus the dark module. */
    private void format() {
        int data = 1 << 3, rem = data;
        for (int k = 0; k < 10; k++)
            rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        int bits = (data << 10 | rem) ^ 0x5412;
        for (int k = 0; k < 15; k++) {
            boolean on = ((bits >> k) & 1) != 0;
            if (k < 6)
                set(k, 8, on);
            else if (k < 8)
                set(k + 1, 8, on);
            else if (k == 8)
                set(8, 7, on);
            else
                set(8, 14 - k, on);
            if (k < 8)
                set(8, SIZE - 1 - k, on);
            else
                set(SIZE - 15 + k, 8, on);
        }
        set(SIZE - 8, 8, true);
    }

    private static byte[] eccOf(byte[] words) {
        byte[] gen = new byte[ECC];
        gen[ECC - 1] = 1;
        int root = 1;
        for (int k = 0; k < ECC; k++) {
            for (int j = 0; j < ECC; j++) {
                gen[j] = (byte) mul(gen[j] & 0xFF, root);
                if (j + 1 < ECC)
                    gen[j] ^= gen[j + 1];
            }
            root = mul(root, 2);
        }
        byte[] rest = new byte[ECC];
        for (int k = 0; k < DATA; k++) {
            int factor = (words[k] ^ rest[0]) & 0xFF;
            System.arraycopy(rest, 1, rest, 0, ECC - 1);
            rest[ECC - 1] = 0;
            for (int j = 0; j < ECC; j++)
                rest[j] ^= (byte) mul(gen[j] & 0xFF, factor);
        }
        return rest;
    }

    private static int mul(int x, int y) {
        int z = 0;
        for (int k = 7; k >= 0; k--) {
            z = (z << 1) ^ ((z >>> 7) * 0x11D);
            z ^= ((y >>> k) & 1) * x;
        }
        return z;
    }
}
