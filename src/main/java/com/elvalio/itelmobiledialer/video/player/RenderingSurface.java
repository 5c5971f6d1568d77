package com.elvalio.itelmobiledialer.video.player;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

/**
 * The surface the far end's picture is shown on. A MediaCodec decoder draws into the surface
 * itself; a software decoder hands its pictures to render.
 */
public class RenderingSurface {

	private final Surface surface;
	private final Activity activity;

	public RenderingSurface(Surface surface, Activity activity) {
		this.surface = surface;
		this.activity = activity;
	}

	public Surface getSurface() {
		return surface;
	}

	/**
	 * Draws one ARGB picture over the whole surface; nothing once the surface is gone or the
	 * screen is finishing.
	 */
	public void render(int[] argb, int width, int height) {
		if (surface == null || !surface.isValid() || activity.isFinishing()) {
			return;
		}
		Bitmap picture = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = surface.lockCanvas(null);
		try {
			canvas.drawBitmap(picture, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
		} finally {
			surface.unlockCanvasAndPost(canvas);
			picture.recycle();
		}
	}
}
