/*
 * Enumerates twelve volume shape kinds; declaration order fixes each ordinal.
 */
package com.wf.gemrender.volume;

public enum VolumeShape {
    ELLIPSOID, TORUS, COLUMN, SHELL, MUSHROOM,
    ENERGY, ELECTRIC, SPECTRAL, GROUND_WAVE, TRAIL, FALLOUT, BEAM
}
