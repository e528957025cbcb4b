package com.quavotro.launcher.grandlauncher.contacts;

import unnamed.ErrorReporter;

/** Crop state that describes a square area inside the source image. */
public final class ContactPhotoCrop {

    public final int width;
    public final int height;
    public float centerX;
    public float centerY;
    public float zoom = 1f;

    public ContactPhotoCrop(int width, int height) {
        if (width < 1 || height < 1) {
            ErrorReporter.report("Nieprawidłowy rozmiar obrazu");
            throw null;
        }
        this.width = width;
        this.height = height;
        centerX = width / 2f;
        centerY = height / 2f;
    }

    public int left() {
        // Clamped so the square stays inside the image. For example, 400x300 at zoom 1 gives side
        // 300 and left 50.
        return Math.max(0, Math.min(width - side(), Math.round(centerX - side() / 2f)));
    }

    public int top() {
        return Math.max(0, Math.min(height - side(), Math.round(centerY - side() / 2f)));
    }

    public int side() {
        // Zoom shrinks the square, which is never smaller than 1 px.
        return Math.max(1, Math.round(Math.min(width, height) / zoom));
    }

    /** Moves the square by tenths of its side. */
    public void move(int gridX, int gridY) {
        // A step of 1 moves by a tenth of the side, for example 30 px when the side is 300.
        centerX += side() * gridX / 10f;
        centerY += side() * gridY / 10f;
        constrain();
    }

    /** Scales the square, keeping the zoom within limits and the square inside the image. */
    public void scale(float factor) {
        zoom = Math.max(1f, Math.min(maximumZoom(), zoom * factor));
        constrain();
    }

    /** Restores a saved center and zoom; non-finite values are ignored. */
    public void restore(float centerX, float centerY, float zoom) {
        if (Float.isNaN(centerX) || Float.isInfinite(centerX)
                || Float.isNaN(centerY) || Float.isInfinite(centerY)
                || Float.isNaN(zoom) || Float.isInfinite(zoom)) return;
        this.centerX = centerX;
        this.centerY = centerY;
        // The zoom is reset first, so the saved zoom goes through the same clamping and constraint
        // as scale().
        this.zoom = 1f;
        scale(zoom);
    }

    private float maximumZoom() {
        // Keeps the side at least 64 px and the zoom at most 8x. For example, 256 px gives 4x, and
        // images under 64 px cannot zoom.
        return Math.max(1f, Math.min(8f, Math.min(width, height) / 64f));
    }

    private void constrain() {
        // Keeps the centre at least half a side from every edge.
        float radius = side() / 2f;
        centerX = Math.max(radius, Math.min(width - radius, centerX));
        centerY = Math.max(radius, Math.min(height - radius, centerY));
    }
}
