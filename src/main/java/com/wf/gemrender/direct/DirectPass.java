/*
 * Lists the four passes in which direct batches are flushed.
 */
package com.wf.gemrender.direct;

public enum DirectPass {
	GUI,
	LEVEL,
	HAND,
	SHADOW
}
