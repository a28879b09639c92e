package com.wf.gemrender.direct;

import org.lwjgl.opengl.GL33C;

//Drops what DirectRenderer uploaded so that it is built again, and releases the guest
public final class DirectReload {

	private DirectReload() {
	}

	/**
	 * Afterwards the next draw relinks the program, because it is 0, and uploads each primitive
	 * again.
	 */
	public static void run() {
		for (int[] mesh : DirectRenderer.MESHES.values()) {
			GL33C.glDeleteVertexArrays(mesh[0]);
			// Slot 1 is the index count, not a name, so only slots 0, 2 and 3 are deleted.
			GL33C.glDeleteBuffers(new int[] {mesh[2], mesh[3]});
		}
		DirectRenderer.MESHES.clear();
		GL33C.glDeleteProgram(DirectRenderer.program);
		DirectRenderer.program = 0;
		if (DirectRenderer.guest != null) {
			DirectRenderer.guest.release();
		}
	}
}
