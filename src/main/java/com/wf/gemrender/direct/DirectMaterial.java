package com.wf.gemrender.direct;

//From the glTF alpha mode: OPAQUE, MASK, BLEND in this order
public enum DirectMaterial {
	/**
	 * Models pick a value by alpha-mode ordinal, so reordering changes each primitive's material.
	 */
	OPAQUE,
	CUTOUT,
	TRANSLUCENT
}
