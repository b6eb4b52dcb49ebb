/*
 * Turns media-store album art into bitmaps, downscaled by calculateInSampleSize, with a bundled
 * raw image as the fallback. getAlbumArt streams the album-art URI for an album id, once to read
 * the bounds and once to decode. If that URI has no file, it retries through loadAlbumArt, which
 * reads a file descriptor instead; without an album id it asks loadAlbumArt by song id.
 * getDefaultCover supplies the fallback only where roundCorner is true.
 */
package com.example.eshowmedia.media;

import static android.graphics.BitmapFactory.decodeFileDescriptor;
import static android.graphics.BitmapFactory.decodeStream;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.example.USHOW.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AlbumArt {
	private static final Uri ALBUM_ART_URI = Uri
			.parse("content://media/external/audio/albumart");

	/**
	 * 默认专辑图片
	 */
	public static Bitmap getDefaultCover(Context context, boolean roundCorner) {
		Options opts = new Options();
		// RGB_565 uses two bytes per pixel instead of four and has no alpha, which halves the
		// fallback image's memory.
		opts.inPreferredConfig = Config.RGB_565;
		try (InputStream in = context.getResources().openRawResource(R.raw.ic_defalut_cover)) {
			return decodeStream(in, null, opts);
		} catch (IOException e) {
			e.printStackTrace();
			// Only closing the stream can throw IOException here, so a failed close discards the
			// already decoded image and returns null.
			return null;
		}
	}

	private static Bitmap loadAlbumArt(Context context, long songid,
			long albumid) {
		Bitmap bm = null;

		// A non-negative album id wins; the song id is used only when the album id is negative.
		if ((albumid < 0) && (songid < 0)) {
			throw new IllegalArgumentException(
					"Must specify an album or a song id");
		}

		try {
			Options options = new Options();
			FileDescriptor fd = null;
			ParcelFileDescriptor pfd = null;

			if (albumid < 0) {
				Uri uri = Uri.parse("content://media/external/audio/media/"
						+ songid + "/albumart");

				pfd = context.getContentResolver()
						.openFileDescriptor(uri, "r");
				if (pfd != null) {
					fd = pfd.getFileDescriptor();
				}

			} else {
				Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumid);

				try {
					pfd = context.getContentResolver().openFileDescriptor(uri,
							"r");
				} catch (FileNotFoundException ex) {

				}
				// A missing album entry is swallowed above and yields null; in the song branch the
				// same FileNotFoundException reaches the outer catch and also yields null.
				if (pfd == null) {

					return bm;
				}
				fd = pfd.getFileDescriptor();
			}
			options.inSampleSize = 1;
			// The bounds pass fills outWidth and outHeight without allocating pixels, and
			// calculateInSampleSize needs those before the real decode.
			options.inJustDecodeBounds = true;
			decodeFileDescriptor(fd, null, options);

			// Decodes at the measured size, scaled down as the cover of getAlbumArt is.
			options.inSampleSize = calculateInSampleSize(options, 600);
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Config.ARGB_8888;

			bm = decodeFileDescriptor(fd, null, options);
			if (pfd != null)
				pfd.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bm;
	}

	/**
	 * 获取专辑图片
	 */
	public static Bitmap getAlbumArt(Context context, long songid,
			long albumid, boolean roundCorner, boolean onlineBoundsNotFit) {
		Bitmap bm = null;
		if (albumid < 0) {
			// without an album id the art can only be looked up by song id
			if (songid >= 0) {
				bm = loadAlbumArt(context, songid, -1);
				if (bm != null) {
					return bm;
				}
			}
			if (roundCorner) {
				bm = getDefaultCover(context, onlineBoundsNotFit);
			}
		} else {
			ContentResolver res = context.getContentResolver();
			Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumid);
			if (uri != null) {
				InputStream in = null;

				try {
					in = res.openInputStream(uri);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					options.inJustDecodeBounds = true;
					decodeStream(in, null, options);
					// A target of 40 gives a far smaller decode than the 600 used otherwise and by
					// loadAlbumArt.
					if (onlineBoundsNotFit) {
						options.inSampleSize = calculateInSampleSize(options,
								40);
					} else {
						options.inSampleSize = calculateInSampleSize(options,
								600);
					}

					options.inJustDecodeBounds = false;
					options.inDither = false;
					options.inPreferredConfig = Config.ARGB_8888;
					// The bounds pass consumed the stream, so it is closed and reopened for the
					// real decode.
					in.close();
					in = res.openInputStream(uri);
					bm = decodeStream(in, null, options);
				} catch (FileNotFoundException e) {
					// Because albumid is non-negative here, loadAlbumArt retries the same album
					// URI through a file descriptor.
					bm = loadAlbumArt(context, songid, albumid);
					if (bm != null) {
						// getConfig is null for formats outside the public Config values; the
						// RGB_565 copy gives the bitmap a known format.
						if (bm.getConfig() == null) {
							bm = bm.copy(Bitmap.Config.RGB_565, false);
							if (bm == null && roundCorner) {
								bm = getDefaultCover(context,
										onlineBoundsNotFit);
							}
						}
					} else if (roundCorner) {
						bm = getDefaultCover(context, onlineBoundsNotFit);
					}
				} catch (IOException e) {
					// Other I/O errors leave bm null, and no default cover is substituted.
					e.printStackTrace();
				} finally {
					try {
						if (in != null) {
							in.close();
							in = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bm;
	}

	/**
	 * Returns a whole downscale factor of at least 1; reqsize must be positive or the division
	 * throws. It starts from the larger whole ratio and drops by one for each side larger than
	 * reqsize that would fall below it. With reqsize 600 and 2500x1300: max(4, 2) is 4; 2500/4 is
	 * 625, kept; 1300/4 is 325, so the result is 3. Bounds of -1 from a failed decode give 0, then
	 * 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqsize) {
		final int w = options.outWidth;
		final int h = options.outHeight;

		int scale = Math.max(w / reqsize, h / reqsize);
		if (scale == 0) {
			scale = 1;
		} else if (scale > 1) {
			if (w > reqsize && (w / scale) < reqsize) {
				scale = scale - 1;
			}
			if (scale > 1 && h > reqsize && (h / scale) < reqsize) {
				scale = scale - 1;
			}
		}

		return scale;
	}

}
