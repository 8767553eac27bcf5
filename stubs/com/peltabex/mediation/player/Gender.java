// Stand-in of the mediation SDK's player gender (an ad service's SDK, not rebuilt here).
package com.peltabex.mediation.player;

public enum Gender { UNKNOWN, MALE, FEMALE, UNDECIDED, WITHHELD }
