package com.wf.gemrender.direct;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

//Hook through which another renderer takes over flushing of the direct batches
public interface DirectGuest {
	boolean active();

	boolean shadowPass();

	/**
	 * Receives the pending batches of one pass to draw.
	 */
	void flush(DirectPass pass, List<? extends Batch> batches);

	void release();

	/**
	 * One pending draw: material, texture and instance count.
	 */
	interface Batch {
		DirectMaterial material();

		ResourceLocation texture();

		int instances();

		void draw();
	}
}
