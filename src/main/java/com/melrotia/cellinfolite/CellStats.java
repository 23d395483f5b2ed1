package com.melrotia.cellinfolite;

/**
 * Signal statistics of one SIM as the activity keeps them (statsSim1, statsSim2); the statistics
 * tab computes and shows its own.
 */
public class CellStats {
}
