/*
 * Builds resource locations from a namespace and path through one static factory.
 */
package com.wf.gemrender;

import net.minecraft.resources.ResourceLocation;

public final class Ids {

	private Ids() {
	}

	public static ResourceLocation of(String namespace, String path) {
		return new ResourceLocation(namespace, path);
	}
}
