package com.alradex.android.util;

/**
 * Immutable class for describing width and height dimensions in some arbitrary
 * unit.
 *
 */
public final class Size
{
    private final int width;
    private final int height;

    /**
     * Create a new immutable Size instance.
     *
     * @param width The width.
     * @param height The height.
     */
    public Size(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        } else if (obj instanceof Size) {
            Size other = (Size) obj;
            return width == other.width && height == other.height;
        }

        return false;
    }

    /**
     * Rotating width by 16 bits keeps it clear of height, so 3x4 hashes to (3 << 16) ^ 4 = 196612.
     * Equal sizes always hash the same because both use only width and height.
     */
    @Override
    public int hashCode()
    {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString()
    {
        // Formats as width, "x", height, e.g. "640x480".
        return width + "x" + height;
    }

    private static NumberFormatException invalidSize(String s)
    {
        throw new NumberFormatException("Invalid Size: \"" + s + "\"");
    }
}
