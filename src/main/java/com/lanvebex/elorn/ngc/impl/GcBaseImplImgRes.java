package com.lanvebex.elorn.ngc.impl;

import com.lanvebex.elorn.ngc.ImageInfo;
import com.lanvebex.elorn.ngc.ImageResolver;

/**
 * Partial default implementation that bases scaling on ImageResolver interface to know the real size/dimension of the
 * image it scales. This class thus requires to be supplied an ImageResolver instance.
 */
public abstract class GcBaseImplImgRes extends GcBaseImpl {
	protected ImageResolver imageResolver;

	public ImageResolver getImageResolver() {
		return imageResolver;
	}

	public void setImageResolver(ImageResolver imageResolver) {
		this.imageResolver = imageResolver;
	}


	/**
	 * Derives a per-axis scale from the requested box and the image's real size, then draws the
	 * image unscaled inside that scale.
	 */
	@Override
	public void image(String imageId, float x, float y, int halign, int valign, float width, float height, int scaling) {
		// Without a box, the plain overload is used and imageResolver is never consulted.
		if (scaling == SCALING_NONE) {
			image(imageId, x, y, halign, valign);
			return;
		}

		ImageInfo imageInfo = imageResolver.getImageInfo(imageId);

		// Example: box 200x100 and image 100x100 give sx=2, sy=1; FILL uses 2, FIT uses 1,
		// SAME_AREA uses about 1.414.
		float sx = width / imageInfo.width;
		float sy = height / imageInfo.height;
		switch (scaling) {
		case SCALING_NONE:
			// Unreachable, because SCALING_NONE returned above.
			assert false; // cannot be here
			break;
		case SCALING_FILL:
			if (sx < sy) {
				sx = sy;
			} else {
				sy = sx;
			}
			break;
		case SCALING_FIT:
			if (sx > sy) {
				sx = sy;
			} else {
				sy = sx;
			}
			break;
		case SCALING_STRETCH:
			break;
		case SCALING_SAME_AREA:
			float s = (float) Math.sqrt(sx * sy);
			sx = sy = s;
			break;
		case SCALING_WIDTH:
			sy = sx;
			break;
		case SCALING_HEIGHT:
			sx = sy;
			break;
		default:
			throw new IllegalArgumentException("scalingPolicy");
		}

		// Translate then scale, so (x, y) stays in the caller's units and scaling is about that
		// point; save/restore leaves the caller's state unchanged.
		save();
		translate(x, y);
		scale(sx, sy);

		image(imageId, 0, 0, halign, valign);

		restore();
	}
}
