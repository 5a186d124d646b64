package com.jallatec.smartaiedu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Shrinks an image to a small JPEG. */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Decode {@code uri}, scale its longest edge down to {@code maxEdge} and
     * re-encode as JPEG.
     */
    public static byte[] toSmallJpeg(Context context, Uri uri, int maxEdge) throws IOException {
        // First pass: read only the bounds to pick a power-of-two downsample.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }

        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Halves while the halved edge still reaches maxEdge, so sampling never goes below it. For
        // example, a 4000px edge with maxEdge 1000 stops at 4 and decodes to 1000px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (decode.inSampleSize * 2) >= maxEdge) {
            decode.inSampleSize *= 2;
        }

        Bitmap bitmap;
        // Reopened because the first stream was consumed by the bounds pass.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, decode);
        }
        // decodeStream returns null for data it can't decode.
        if (bitmap == null) throw new IOException("not an image");

        // decodeStream ignores the EXIF orientation tag, so read it and rotate accordingly.
        int angle;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            int orientation = in == null
                    ? ExifInterface.ORIENTATION_NORMAL
                    : new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Mirrored orientations are treated as 0, with no rotation.
            angle = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        }

        // Second pass: scale to the exact edge limit
        float scale = Math.min(1f, (float) maxEdge
                / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (angle != 0 || scale < 1f) {
            Matrix matrix = new Matrix();
            // Scale and rotation go into one matrix, so only one extra bitmap is created.
            matrix.postScale(scale, scale);
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality 80 of 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
