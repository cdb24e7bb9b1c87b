/*
 * Holds nothing but static data: int constants whose values run from 0 to 73, followed by int
 * arrays of id values whose lengths range from 0 to 127. The class is abstract and declares no
 * constructor or methods, so it is never instantiated and callers reach every field through the
 * class name. Each constant has a literal initializer, which makes it a compile-time constant that
 * the compiler copies into every class reading it, so a changed value takes effect only where
 * those classes are recompiled. The arrays are built once, when the class is first initialized,
 * and no field refers to another, so declaration order changes nothing.
 */
package app.resources;

/**
 * Attribute index constants and styleable attribute id arrays.
 */
public abstract class ResourceIds {

  /**
   * Read as an index, a value only fits an array longer than it. 13 needs at least 14 entries, so
   * it is in range for ATTRS_LOWER_A (29 entries) but not for ATTRS_G (10 entries), where the read
   * throws ArrayIndexOutOfBoundsException. This name starts a run in which each next letter adds
   * one, from 13 here up to VALUE_Y0 = 37.
   */
  public static final int VALUE_A0 = 13;
  /**
   * Zero is a valid position in every non-empty array of this class, but not in ATTRS_LOWER_D or
   * ATTRS_Z, which have length 0, so any read of either at this or any other index throws.
   */
  public static final int VALUE_A1 = 0;
  /**
   * VALUE_A2 and VALUE_A6 both hold 6, and many other pairs repeat as well. They stay separate
   * names, but one switch cannot use two of them as case labels, because the compiler rejects
   * duplicate case constants.
   */
  public static final int VALUE_A2 = 6;
  /**
   * Starts a run 2, 3, 4 through VALUE_C3, then steps from 4 to 6 at VALUE_D3 and climbs by one to
   * VALUE_H3 = 10, so no name in this run holds 5.
   */
  public static final int VALUE_A3 = 2;
  /**
   * Starts the longest one-step run among the constants: VALUE_A4 = 5 up to VALUE_X4 = 28, then
   * VALUE_Y4 = 31 and VALUE_Z4 = 32. The top value 32 needs an array of at least 33 entries. Eight
   * arrays here are that long: ATTRS_E (127), ATTRS_LOWER_P1 (124), ATTRS_LOWER_S1 (123),
   * ATTRS_LOWER_Q1 (115), ATTRS_LOWER_M2 (76), ATTRS_E7 (74), ATTRS_LOWER_N0 (42) and ATTRS_V4
   * (36).
   */
  public static final int VALUE_A4 = 5;
  /**
   * Runs by one from 3 here to VALUE_G5 = 9. The next name with this suffix, VALUE_J5, drops back
   * to 2 and climbs again.
   */
  public static final int VALUE_A5 = 3;
  /**
   * Climbs by one to VALUE_D6 = 9, after which VALUE_L6 and VALUE_P6 both restart at 0.
   */
  public static final int VALUE_A6 = 6;
  /**
   * Opens a run of 51 names. It climbs by one from 21 to VALUE_Z7 = 46, carries on through
   * VALUE_LOWER_A8 = 47 to VALUE_LOWER_O8 = 61, jumps to VALUE_LOWER_P8 = 64 and ends at
   * VALUE_LOWER_Y8 = 73.
   */
  public static final int VALUE_A7 = 21;
  /**
   * VALUE_A8, VALUE_B8 and VALUE_C8 hold 0, 1, 2. VALUE_F8 then starts again at 0 and climbs by
   * one to VALUE_N8 = 8.
   */
  public static final int VALUE_A8 = 0;
  public static final int VALUE_B0 = 14;
  /**
   * After VALUE_A1 = 0 and this 1, VALUE_D1 restarts at 0, and the run then climbs by one up to
   * VALUE_P1 = 12.
   */
  public static final int VALUE_B1 = 1;
  public static final int VALUE_B3 = 3;
  public static final int VALUE_B4 = 6;
  public static final int VALUE_B5 = 4;
  public static final int VALUE_B6 = 7;
  public static final int VALUE_B7 = 22;
  public static final int VALUE_B8 = 1;
  public static final int VALUE_C0 = 15;
  /**
   * Starts a run 0, 1, 2 and onward that reaches VALUE_S2 = 16, then jumps to VALUE_T2 = 19 and
   * ends at VALUE_V2 = 21 before VALUE_X2 restarts at 0.
   */
  public static final int VALUE_C2 = 0;
  public static final int VALUE_C3 = 4;
  public static final int VALUE_C4 = 7;
  public static final int VALUE_C5 = 5;
  public static final int VALUE_C6 = 8;
  public static final int VALUE_C7 = 23;
  public static final int VALUE_C8 = 2;
  public static final int VALUE_D0 = 16;
  public static final int VALUE_D1 = 0;
  public static final int VALUE_D2 = 1;
  public static final int VALUE_D3 = 6;
  public static final int VALUE_D4 = 8;
  public static final int VALUE_D5 = 6;
  public static final int VALUE_D6 = 9;
  public static final int VALUE_D7 = 24;
  public static final int VALUE_E0 = 17;
  public static final int VALUE_E1 = 1;
  public static final int VALUE_E2 = 2;
  public static final int VALUE_E3 = 7;
  public static final int VALUE_E4 = 9;
  public static final int VALUE_E5 = 7;
  public static final int VALUE_E7 = 25;
  public static final int VALUE_F0 = 18;
  public static final int VALUE_F1 = 2;
  public static final int VALUE_F2 = 3;
  public static final int VALUE_F3 = 8;
  public static final int VALUE_F4 = 10;
  public static final int VALUE_F5 = 8;
  public static final int VALUE_F7 = 26;
  public static final int VALUE_F8 = 0;
  public static final int VALUE_G0 = 19;
  public static final int VALUE_G1 = 3;
  public static final int VALUE_G2 = 4;
  public static final int VALUE_G3 = 9;
  public static final int VALUE_G4 = 11;
  public static final int VALUE_G5 = 9;
  public static final int VALUE_G7 = 27;
  public static final int VALUE_G8 = 1;
  public static final int VALUE_H0 = 20;
  public static final int VALUE_H1 = 4;
  public static final int VALUE_H2 = 5;
  public static final int VALUE_H3 = 10;
  public static final int VALUE_H4 = 12;
  public static final int VALUE_H7 = 28;
  public static final int VALUE_H8 = 2;
  public static final int VALUE_I0 = 21;
  public static final int VALUE_I1 = 5;
  public static final int VALUE_I2 = 6;
  public static final int VALUE_I4 = 13;
  public static final int VALUE_I7 = 29;
  public static final int VALUE_I8 = 3;
  public static final int VALUE_J0 = 22;
  public static final int VALUE_J1 = 6;
  public static final int VALUE_J2 = 7;
  public static final int VALUE_J4 = 14;
  public static final int VALUE_J5 = 2;
  public static final int VALUE_J7 = 30;
  public static final int VALUE_J8 = 4;
  /**
   * The bare-letter names VALUE_K to VALUE_Z cover 0 to 15 in order with no gap. The largest, 15,
   * therefore needs at least 16 entries; a 16-entry array such as ATTRS_T4 or ATTRS_O6 is just
   * long enough.
   */
  public static final int VALUE_K = 0;
  public static final int VALUE_K0 = 23;
  public static final int VALUE_K1 = 7;
  public static final int VALUE_K2 = 8;
  public static final int VALUE_K4 = 15;
  public static final int VALUE_K5 = 3;
  public static final int VALUE_K7 = 31;
  public static final int VALUE_K8 = 5;
  public static final int VALUE_L = 1;
  public static final int VALUE_L0 = 24;
  public static final int VALUE_L1 = 8;
  public static final int VALUE_L2 = 9;
  /**
   * Short runs restart here. VALUE_L3 and VALUE_M3 hold 0 and 1, VALUE_O3 and VALUE_P3 again hold
   * 0 and 1, and both VALUE_S3 to VALUE_U3 and VALUE_W3 to VALUE_Y3 count 0, 1, 2.
   */
  public static final int VALUE_L3 = 0;
  public static final int VALUE_L4 = 16;
  public static final int VALUE_L5 = 4;
  /**
   * From VALUE_P6 = 0 the run climbs by one to VALUE_Z6 = 10, steps over 11, and goes on from
   * VALUE_LOWER_A6 = 12 to VALUE_LOWER_R6 = 29.
   */
  public static final int VALUE_L6 = 0;
  public static final int VALUE_L7 = 32;
  public static final int VALUE_L8 = 6;
  public static final int VALUE_M = 2;
  public static final int VALUE_M0 = 25;
  public static final int VALUE_M1 = 9;
  public static final int VALUE_M2 = 10;
  public static final int VALUE_M3 = 1;
  public static final int VALUE_M4 = 17;
  public static final int VALUE_M5 = 5;
  public static final int VALUE_M7 = 33;
  public static final int VALUE_M8 = 7;
  public static final int VALUE_N = 3;
  public static final int VALUE_N0 = 26;
  public static final int VALUE_N1 = 10;
  public static final int VALUE_N2 = 11;
  public static final int VALUE_N4 = 18;
  public static final int VALUE_N5 = 6;
  public static final int VALUE_N7 = 34;
  public static final int VALUE_N8 = 8;
  public static final int VALUE_O = 4;
  public static final int VALUE_O0 = 27;
  public static final int VALUE_O1 = 11;
  public static final int VALUE_O2 = 12;
  public static final int VALUE_O3 = 0;
  public static final int VALUE_O4 = 19;
  public static final int VALUE_O7 = 35;
  public static final int VALUE_P = 5;
  public static final int VALUE_P0 = 28;
  public static final int VALUE_P1 = 12;
  public static final int VALUE_P2 = 13;
  public static final int VALUE_P3 = 1;
  public static final int VALUE_P4 = 20;
  /**
   * VALUE_P5 = 0 is followed by VALUE_Q5 = 2, so this run holds no 1. It then climbs by one to
   * VALUE_Z5 = 11.
   */
  public static final int VALUE_P5 = 0;
  public static final int VALUE_P6 = 0;
  public static final int VALUE_P7 = 36;
  public static final int VALUE_Q = 6;
  public static final int VALUE_Q0 = 29;
  /**
   * VALUE_P1 = 12 is followed by 15 here, so 13 and 14 have no name in this run. Adding a count of
   * names to one constant therefore does not give the value of the other.
   */
  public static final int VALUE_Q1 = 15;
  public static final int VALUE_Q2 = 14;
  public static final int VALUE_Q4 = 21;
  public static final int VALUE_Q5 = 2;
  public static final int VALUE_Q6 = 1;
  public static final int VALUE_Q7 = 37;
  public static final int VALUE_R = 7;
  public static final int VALUE_R0 = 30;
  public static final int VALUE_R1 = 16;
  public static final int VALUE_R2 = 15;
  public static final int VALUE_R4 = 22;
  public static final int VALUE_R5 = 3;
  public static final int VALUE_R6 = 2;
  public static final int VALUE_R7 = 38;
  public static final int VALUE_S = 8;
  public static final int VALUE_S0 = 31;
  public static final int VALUE_S2 = 16;
  public static final int VALUE_S3 = 0;
  public static final int VALUE_S4 = 23;
  public static final int VALUE_S5 = 4;
  public static final int VALUE_S6 = 3;
  public static final int VALUE_S7 = 39;
  public static final int VALUE_T = 9;
  public static final int VALUE_T0 = 32;
  public static final int VALUE_T1 = 0;
  /**
   * Jumps from VALUE_S2 = 16 to 19, leaving 17 and 18 without a name in this run.
   */
  public static final int VALUE_T2 = 19;
  public static final int VALUE_T3 = 1;
  public static final int VALUE_T4 = 24;
  public static final int VALUE_T5 = 5;
  public static final int VALUE_T6 = 4;
  public static final int VALUE_T7 = 40;
  public static final int VALUE_U = 10;
  public static final int VALUE_U0 = 33;
  public static final int VALUE_U2 = 20;
  public static final int VALUE_U3 = 2;
  public static final int VALUE_U4 = 25;
  public static final int VALUE_U5 = 6;
  public static final int VALUE_U6 = 5;
  public static final int VALUE_U7 = 41;
  public static final int VALUE_V = 11;
  public static final int VALUE_V0 = 34;
  public static final int VALUE_V2 = 21;
  public static final int VALUE_V4 = 26;
  public static final int VALUE_V5 = 7;
  public static final int VALUE_V6 = 6;
  public static final int VALUE_V7 = 42;
  public static final int VALUE_W = 12;
  public static final int VALUE_W0 = 35;
  public static final int VALUE_W3 = 0;
  public static final int VALUE_W4 = 27;
  public static final int VALUE_W5 = 8;
  public static final int VALUE_W6 = 7;
  public static final int VALUE_W7 = 43;
  public static final int VALUE_X = 13;
  public static final int VALUE_X0 = 36;
  public static final int VALUE_X2 = 0;
  public static final int VALUE_X3 = 1;
  public static final int VALUE_X4 = 28;
  public static final int VALUE_X5 = 9;
  public static final int VALUE_X6 = 8;
  public static final int VALUE_X7 = 44;
  public static final int VALUE_Y = 14;
  public static final int VALUE_Y0 = 37;
  public static final int VALUE_Y1 = 0;
  public static final int VALUE_Y2 = 1;
  public static final int VALUE_Y3 = 2;
  /**
   * Jumps from VALUE_X4 = 28 to 31, leaving 29 and 30 without a name in this run.
   */
  public static final int VALUE_Y4 = 31;
  public static final int VALUE_Y5 = 10;
  public static final int VALUE_Y6 = 9;
  public static final int VALUE_Y7 = 45;
  public static final int VALUE_Z = 15;
  /**
   * The uppercase zero-suffix run ends here at 39, stepping over 38 after VALUE_Y0 = 37. An array
   * indexed by every value from VALUE_A0 to this one needs at least 40 entries.
   */
  public static final int VALUE_Z0 = 39;
  public static final int VALUE_Z1 = 1;
  public static final int VALUE_Z2 = 2;
  public static final int VALUE_Z4 = 32;
  public static final int VALUE_Z5 = 11;
  public static final int VALUE_Z6 = 10;
  public static final int VALUE_Z7 = 46;
  /**
   * Starts a lowercase run at 16 that climbs by one to VALUE_LOWER_F0 = 21 and then jumps to
   * VALUE_LOWER_G0 = 23.
   */
  public static final int VALUE_LOWER_A0 = 16;
  public static final int VALUE_LOWER_A1 = 40;
  public static final int VALUE_LOWER_A2 = 2;
  public static final int VALUE_LOWER_A3 = 3;
  public static final int VALUE_LOWER_A4 = 0;
  /**
   * VALUE_LOWER_A5 to VALUE_LOWER_C5 hold 33, 34 and 35, the same numbers as VALUE_U0 to VALUE_W0.
   * At 35, an array read with them needs at least 36 entries, as ATTRS_V4 has.
   */
  public static final int VALUE_LOWER_A5 = 33;
  public static final int VALUE_LOWER_A6 = 12;
  /**
   * Holds 12, the same as VALUE_LOWER_A6 just above, and VALUE_LOWER_B7 moves on to 14. The
   * lowercase names with this suffix then restart at 0 with VALUE_LOWER_D7.
   */
  public static final int VALUE_LOWER_A7 = 12;
  public static final int VALUE_LOWER_A8 = 47;
  public static final int VALUE_LOWER_B0 = 17;
  public static final int VALUE_LOWER_B1 = 41;
  public static final int VALUE_LOWER_B4 = 1;
  public static final int VALUE_LOWER_B5 = 34;
  public static final int VALUE_LOWER_B6 = 13;
  public static final int VALUE_LOWER_B7 = 14;
  public static final int VALUE_LOWER_B8 = 48;
  public static final int VALUE_LOWER_C0 = 18;
  public static final int VALUE_LOWER_C3 = 1;
  public static final int VALUE_LOWER_C4 = 2;
  public static final int VALUE_LOWER_C5 = 35;
  public static final int VALUE_LOWER_C6 = 14;
  public static final int VALUE_LOWER_C8 = 49;
  public static final int VALUE_LOWER_D0 = 19;
  public static final int VALUE_LOWER_D3 = 2;
  public static final int VALUE_LOWER_D6 = 15;
  /**
   * VALUE_LOWER_D7 and VALUE_LOWER_F7 both hold 0. From VALUE_LOWER_G7 = 1 the run climbs by one,
   * with no gap, to VALUE_LOWER_Z7 = 20.
   */
  public static final int VALUE_LOWER_D7 = 0;
  public static final int VALUE_LOWER_D8 = 50;
  public static final int VALUE_LOWER_E0 = 20;
  public static final int VALUE_LOWER_E3 = 3;
  /**
   * After VALUE_LOWER_A4 to VALUE_LOWER_C4 count 0 to 2, this run restarts at 0 and reaches 4 at
   * VALUE_LOWER_I4. VALUE_LOWER_W4 then starts at 1, not 0, and climbs to VALUE_LOWER_Z4 = 4.
   */
  public static final int VALUE_LOWER_E4 = 0;
  public static final int VALUE_LOWER_E6 = 16;
  public static final int VALUE_LOWER_E8 = 51;
  public static final int VALUE_LOWER_F0 = 21;
  /**
   * VALUE_LOWER_F1 and VALUE_LOWER_G1 hold 0 and 1. VALUE_LOWER_I1 restarts at 0 and
   * VALUE_LOWER_K1 reaches 2.
   */
  public static final int VALUE_LOWER_F1 = 0;
  public static final int VALUE_LOWER_F3 = 4;
  public static final int VALUE_LOWER_F4 = 1;
  public static final int VALUE_LOWER_F6 = 17;
  public static final int VALUE_LOWER_F7 = 0;
  public static final int VALUE_LOWER_F8 = 52;
  public static final int VALUE_LOWER_G0 = 23;
  public static final int VALUE_LOWER_G1 = 1;
  public static final int VALUE_LOWER_G3 = 5;
  public static final int VALUE_LOWER_G4 = 2;
  public static final int VALUE_LOWER_G6 = 18;
  public static final int VALUE_LOWER_G7 = 1;
  public static final int VALUE_LOWER_G8 = 53;
  /**
   * VALUE_LOWER_C3 to VALUE_LOWER_G3 count 1 to 5. This run steps over 6 and ends at
   * VALUE_LOWER_K3 = 10, before VALUE_LOWER_M3 restarts at 0.
   */
  public static final int VALUE_LOWER_H3 = 7;
  public static final int VALUE_LOWER_H4 = 3;
  public static final int VALUE_LOWER_H6 = 19;
  public static final int VALUE_LOWER_H7 = 2;
  public static final int VALUE_LOWER_H8 = 54;
  public static final int VALUE_LOWER_I1 = 0;
  public static final int VALUE_LOWER_I3 = 8;
  public static final int VALUE_LOWER_I4 = 4;
  public static final int VALUE_LOWER_I6 = 20;
  public static final int VALUE_LOWER_I7 = 3;
  public static final int VALUE_LOWER_I8 = 55;
  public static final int VALUE_LOWER_J1 = 1;
  public static final int VALUE_LOWER_J3 = 9;
  public static final int VALUE_LOWER_J5 = 0;
  public static final int VALUE_LOWER_J6 = 21;
  public static final int VALUE_LOWER_J7 = 4;
  public static final int VALUE_LOWER_J8 = 56;
  public static final int VALUE_LOWER_K1 = 2;
  public static final int VALUE_LOWER_K3 = 10;
  public static final int VALUE_LOWER_K6 = 22;
  public static final int VALUE_LOWER_K7 = 5;
  public static final int VALUE_LOWER_K8 = 57;
  /**
   * VALUE_LOWER_L to VALUE_LOWER_T count 0 to 8 without a gap. VALUE_LOWER_W to VALUE_LOWER_Y then
   * count 0 to 2.
   */
  public static final int VALUE_LOWER_L = 0;
  /**
   * VALUE_LOWER_L0 and VALUE_LOWER_O0 both hold 0. From VALUE_LOWER_P0 = 1 the run steps over 2 to
   * VALUE_LOWER_Q0 = 3, then climbs by one to VALUE_LOWER_Z0 = 12.
   */
  public static final int VALUE_LOWER_L0 = 0;
  public static final int VALUE_LOWER_L5 = 0;
  public static final int VALUE_LOWER_L6 = 23;
  public static final int VALUE_LOWER_L7 = 6;
  public static final int VALUE_LOWER_L8 = 58;
  public static final int VALUE_LOWER_M = 1;
  public static final int VALUE_LOWER_M3 = 0;
  public static final int VALUE_LOWER_M5 = 1;
  public static final int VALUE_LOWER_M6 = 24;
  public static final int VALUE_LOWER_M7 = 7;
  public static final int VALUE_LOWER_M8 = 59;
  public static final int VALUE_LOWER_N = 2;
  public static final int VALUE_LOWER_N3 = 1;
  public static final int VALUE_LOWER_N6 = 25;
  public static final int VALUE_LOWER_N7 = 8;
  public static final int VALUE_LOWER_N8 = 60;
  public static final int VALUE_LOWER_O = 3;
  public static final int VALUE_LOWER_O0 = 0;
  public static final int VALUE_LOWER_O3 = 2;
  public static final int VALUE_LOWER_O6 = 26;
  public static final int VALUE_LOWER_O7 = 9;
  public static final int VALUE_LOWER_O8 = 61;
  public static final int VALUE_LOWER_P = 4;
  public static final int VALUE_LOWER_P0 = 1;
  public static final int VALUE_LOWER_P3 = 3;
  public static final int VALUE_LOWER_P5 = 0;
  public static final int VALUE_LOWER_P6 = 27;
  public static final int VALUE_LOWER_P7 = 10;
  /**
   * Jumps from 61 at VALUE_LOWER_O8 to 64, so 62 and 63 carry no name in this run.
   */
  public static final int VALUE_LOWER_P8 = 64;
  public static final int VALUE_LOWER_Q = 5;
  public static final int VALUE_LOWER_Q0 = 3;
  public static final int VALUE_LOWER_Q3 = 4;
  public static final int VALUE_LOWER_Q6 = 28;
  public static final int VALUE_LOWER_Q7 = 11;
  public static final int VALUE_LOWER_Q8 = 65;
  public static final int VALUE_LOWER_R = 6;
  public static final int VALUE_LOWER_R0 = 4;
  public static final int VALUE_LOWER_R3 = 5;
  public static final int VALUE_LOWER_R5 = 0;
  public static final int VALUE_LOWER_R6 = 29;
  public static final int VALUE_LOWER_R7 = 12;
  public static final int VALUE_LOWER_R8 = 66;
  public static final int VALUE_LOWER_S = 7;
  public static final int VALUE_LOWER_S0 = 5;
  public static final int VALUE_LOWER_S3 = 6;
  public static final int VALUE_LOWER_S7 = 13;
  public static final int VALUE_LOWER_S8 = 67;
  public static final int VALUE_LOWER_T = 8;
  public static final int VALUE_LOWER_T0 = 6;
  public static final int VALUE_LOWER_T3 = 7;
  public static final int VALUE_LOWER_T5 = 0;
  public static final int VALUE_LOWER_T7 = 14;
  public static final int VALUE_LOWER_T8 = 68;
  public static final int VALUE_LOWER_U0 = 7;
  /**
   * Counts 0 to 5 from here to VALUE_LOWER_Z2, one per letter.
   */
  public static final int VALUE_LOWER_U2 = 0;
  public static final int VALUE_LOWER_U3 = 8;
  /**
   * Another run from 0 to 5 ending at VALUE_LOWER_Z6, with letter for letter the same values as
   * the suffix-2 names beside it.
   */
  public static final int VALUE_LOWER_U6 = 0;
  public static final int VALUE_LOWER_U7 = 15;
  public static final int VALUE_LOWER_U8 = 69;
  public static final int VALUE_LOWER_V0 = 8;
  public static final int VALUE_LOWER_V2 = 1;
  public static final int VALUE_LOWER_V3 = 9;
  public static final int VALUE_LOWER_V6 = 1;
  public static final int VALUE_LOWER_V7 = 16;
  public static final int VALUE_LOWER_V8 = 70;
  public static final int VALUE_LOWER_W = 0;
  public static final int VALUE_LOWER_W0 = 9;
  public static final int VALUE_LOWER_W2 = 2;
  public static final int VALUE_LOWER_W4 = 1;
  public static final int VALUE_LOWER_W6 = 2;
  public static final int VALUE_LOWER_W7 = 17;
  public static final int VALUE_LOWER_W8 = 71;
  public static final int VALUE_LOWER_X = 1;
  public static final int VALUE_LOWER_X0 = 10;
  public static final int VALUE_LOWER_X2 = 3;
  public static final int VALUE_LOWER_X4 = 2;
  /**
   * Counts 0, 1, 2 through VALUE_LOWER_Z5. VALUE_LOWER_J5, VALUE_LOWER_L5, VALUE_LOWER_P5,
   * VALUE_LOWER_R5 and VALUE_LOWER_T5 above also all hold 0.
   */
  public static final int VALUE_LOWER_X5 = 0;
  public static final int VALUE_LOWER_X6 = 3;
  public static final int VALUE_LOWER_X7 = 18;
  public static final int VALUE_LOWER_X8 = 72;
  public static final int VALUE_LOWER_Y = 2;
  public static final int VALUE_LOWER_Y0 = 11;
  public static final int VALUE_LOWER_Y2 = 4;
  public static final int VALUE_LOWER_Y3 = 0;
  public static final int VALUE_LOWER_Y4 = 3;
  public static final int VALUE_LOWER_Y5 = 1;
  public static final int VALUE_LOWER_Y6 = 4;
  public static final int VALUE_LOWER_Y7 = 19;
  /**
   * 73 is the largest value of all the constants, so an array read with it needs 74 or more
   * entries. Only six arrays below qualify: ATTRS_E (127), ATTRS_LOWER_P1 (124), ATTRS_LOWER_S1
   * (123), ATTRS_LOWER_Q1 (115), ATTRS_LOWER_M2 (76) and ATTRS_E7, whose 74 entries make 73 its
   * last position.
   */
  public static final int VALUE_LOWER_Y8 = 73;
  public static final int VALUE_LOWER_Z0 = 12;
  public static final int VALUE_LOWER_Z2 = 5;
  public static final int VALUE_LOWER_Z3 = 1;
  public static final int VALUE_LOWER_Z4 = 4;
  public static final int VALUE_LOWER_Z5 = 2;
  public static final int VALUE_LOWER_Z6 = 5;
  public static final int VALUE_LOWER_Z7 = 20;
  /**
   * Holds 29 ids in ascending order, so valid positions are 0 to 28. Five entries recur in
   * ATTRS_LOWER_E, and the six consecutive values 2130968907 to 2130968912 recur in ATTRS_D8. Each
   * array is still its own object, created when the class initializes.
   */
  public static final int[] ATTRS_LOWER_A = new int[] {
      2130968658,
      2130968665,
      2130968666,
      2130968907,
      2130968908,
      2130968909,
      2130968910,
      2130968911,
      2130968912,
      2130968953,
      2130968984,
      2130968985,
      2130969022,
      2130969163,
      2130969171,
      2130969177,
      2130969178,
      2130969182,
      2130969202,
      2130969227,
      2130969365,
      2130969500,
      2130969561,
      2130969580,
      2130969581,
      2130969721,
      2130969725,
      2130969869,
      2130969883,
    };
  /**
   * Length 1, so 0 is its only valid position. Its single value also opens ATTRS_LOWER_U1,
   * ATTRS_LOWER_O2 and ATTRS_V4.
   */
  public static final int[] ATTRS_LOWER_B = new int[] {
      16842931,
    };
  /**
   * Its one value recurs in ATTRS_LOWER_J0, ATTRS_LOWER_P1, ATTRS_LOWER_Q1, ATTRS_LOWER_S1,
   * ATTRS_E7 and ATTRS_E8.
   */
  public static final int[] ATTRS_LOWER_C = new int[] {
      16843071,
    };
  /**
   * Empty. Its length is 0, a loop over it runs no times, and a read at any index, 0 included,
   * throws ArrayIndexOutOfBoundsException.
   */
  public static final int[] ATTRS_LOWER_D = new int[] {
    };
  /**
   * Six ids. All but 2130968822 also appear in ATTRS_LOWER_A, in the same relative order.
   */
  public static final int[] ATTRS_LOWER_E = new int[] {
      2130968658,
      2130968665,
      2130968822,
      2130969163,
      2130969725,
      2130969883,
    };
  public static final int[] ATTRS_LOWER_F = new int[] {
      2130969055,
      2130969209,
    };
  /**
   * Eight ascending ids, the eight-digit ones first. 16842994 recurs in ATTRS_M6 and ATTRS_U8.
   */
  public static final int[] ATTRS_LOWER_G = new int[] {
      16842994,
      2130968733,
      2130968736,
      2130969354,
      2130969355,
      2130969495,
      2130969657,
      2130969666,
    };
  /**
   * Holds the same six values in the same order as ATTRS_G6, but the two are separate objects: ==
   * between them is false while java.util.Arrays.equals returns true. Because final stops only
   * reassignment of the field, a write to an element of one array is not seen through the other.
   */
  public static final int[] ATTRS_LOWER_H = new int[] {
      16843036,
      16843156,
      16843157,
      16843158,
      16843532,
      16843533,
    };
  /**
   * Two entries. 16843161 also heads ATTRS_LOWER_J and is the whole of ATTRS_H6.
   */
  public static final int[] ATTRS_LOWER_I = new int[] {
      16842960,
      16843161,
    };
  /**
   * Four ascending ids, starting with the second value of ATTRS_LOWER_I.
   */
  public static final int[] ATTRS_LOWER_J = new int[] {
      16843161,
      16843849,
      16843850,
      16843851,
    };
  /**
   * Nine ascending ids, valid positions 0 to 8. 2130969022 is one of the values it shares with
   * several arrays below, such as ATTRS_H and ATTRS_V4.
   */
  public static final int[] ATTRS_LOWER_K = new int[] {
      16842964,
      16843919,
      16844096,
      2130969022,
      2130969056,
      2130969343,
      2130969344,
      2130969345,
      2130969711,
    };
  /**
   * Four ids in two consecutive pairs, 2130969702 and 2130969703, then 2130969707 and 2130969708.
   */
  public static final int[] ATTRS_U = new int[] {
      2130969702,
      2130969703,
      2130969707,
      2130969708,
    };
  /**
   * Three consecutive ids, 2130969338 to 2130969340, so position i holds 2130969338 plus i.
   */
  public static final int[] ATTRS_V = new int[] {
      2130969338,
      2130969339,
      2130969340,
    };
  /**
   * Empty like ATTRS_LOWER_D, yet a distinct object from it, since each array initializer creates
   * a new array. An identity comparison between the two is false.
   */
  public static final int[] ATTRS_Z = new int[] {
    };
  /**
   * Four ids: one eight-digit value, then three larger ones, the last two of which, 2130969866 and
   * 2130969867, are consecutive.
   */
  public static final int[] ATTRS_A = new int[] {
      16843033,
      2130969689,
      2130969866,
      2130969867,
    };
  /**
   * Four ids. 16843074 at position 0 also occurs in ATTRS_J6.
   */
  public static final int[] ATTRS_B = new int[] {
      16843074,
      2130969860,
      2130969861,
      2130969862,
    };
  /**
   * Seven ids, all eight digits long and ascending, at positions 0 to 6.
   */
  public static final int[] ATTRS_C = new int[] {
      16842804,
      16843117,
      16843118,
      16843119,
      16843120,
      16843666,
      16843667,
    };
  /**
   * Among its 22 ids are 2130969128, 2130969137, 2130969775 and 2130969830, the last four values
   * of ATTRS_O6.
   */
  public static final int[] ATTRS_D = new int[] {
      16842804,
      2130968651,
      2130968652,
      2130968653,
      2130968654,
      2130968655,
      2130969000,
      2130969001,
      2130969002,
      2130969003,
      2130969005,
      2130969006,
      2130969007,
      2130969008,
      2130969026,
      2130969090,
      2130969128,
      2130969137,
      2130969257,
      2130969347,
      2130969775,
      2130969830,
    };
  /**
   * At 127 entries this is the longest array, with positions 0 to 126, so every constant above,
   * whose values top out at 73, is in range for it. Its values strictly ascend, which is the order
   * java.util.Arrays.binarySearch needs. The search then returns the position of a present value
   * and a negative number for an absent one.
   */
  public static final int[] ATTRS_E = new int[] {
      16842839,
      16842926,
      2130968579,
      2130968580,
      2130968581,
      2130968582,
      2130968583,
      2130968584,
      2130968585,
      2130968586,
      2130968587,
      2130968588,
      2130968589,
      2130968590,
      2130968591,
      2130968593,
      2130968594,
      2130968595,
      2130968596,
      2130968597,
      2130968598,
      2130968599,
      2130968600,
      2130968601,
      2130968602,
      2130968603,
      2130968604,
      2130968605,
      2130968606,
      2130968607,
      2130968608,
      2130968609,
      2130968610,
      2130968611,
      2130968617,
      2130968621,
      2130968622,
      2130968623,
      2130968624,
      2130968649,
      2130968706,
      2130968725,
      2130968726,
      2130968727,
      2130968728,
      2130968729,
      2130968738,
      2130968739,
      2130968768,
      2130968779,
      2130968835,
      2130968836,
      2130968837,
      2130968839,
      2130968840,
      2130968841,
      2130968842,
      2130968867,
      2130968869,
      2130968891,
      2130968922,
      2130968975,
      2130968980,
      2130968981,
      2130968990,
      2130968995,
      2130969013,
      2130969014,
      2130969018,
      2130969019,
      2130969021,
      2130969177,
      2130969196,
      2130969350,
      2130969351,
      2130969352,
      2130969353,
      2130969356,
      2130969357,
      2130969358,
      2130969359,
      2130969360,
      2130969361,
      2130969362,
      2130969363,
      2130969364,
      2130969531,
      2130969532,
      2130969533,
      2130969560,
      2130969562,
      2130969588,
      2130969590,
      2130969591,
      2130969592,
      2130969619,
      2130969624,
      2130969626,
      2130969627,
      2130969677,
      2130969678,
      2130969737,
      2130969798,
      2130969800,
      2130969801,
      2130969802,
      2130969804,
      2130969805,
      2130969806,
      2130969807,
      2130969818,
      2130969819,
      2130969886,
      2130969887,
      2130969889,
      2130969890,
      2130969932,
      2130969947,
      2130969948,
      2130969949,
      2130969950,
      2130969951,
      2130969952,
      2130969953,
      2130969954,
      2130969955,
      2130969956,
    };
  /**
   * 27 ids. From 2130968669 to 2130968685 it runs consecutively, except that 2130968674 does not
   * occur.
   */
  public static final int[] ATTRS_F = new int[] {
      2130968647,
      2130968659,
      2130968669,
      2130968670,
      2130968671,
      2130968672,
      2130968673,
      2130968675,
      2130968676,
      2130968677,
      2130968678,
      2130968679,
      2130968680,
      2130968681,
      2130968682,
      2130968683,
      2130968684,
      2130968685,
      2130969179,
      2130969180,
      2130969256,
      2130969423,
      2130969428,
      2130969508,
      2130969510,
      2130969930,
      2130969931,
    };
  /**
   * Ten ids. Its first entry, 16843065, is its only eight-digit value.
   */
  public static final int[] ATTRS_G = new int[] {
      16843065,
      2130969168,
      2130969203,
      2130969208,
      2130969439,
      2130969645,
      2130969647,
      2130969899,
      2130969902,
      2130969909,
    };
  /**
   * 17 ids, with a block of seven consecutive values, 2130969074 to 2130969080, at positions 3 to
   * 9.
   */
  public static final int[] ATTRS_H = new int[] {
      2130968619,
      2130968667,
      2130969022,
      2130969074,
      2130969075,
      2130969076,
      2130969077,
      2130969078,
      2130969079,
      2130969080,
      2130969172,
      2130969433,
      2130969499,
      2130969523,
      2130969525,
      2130969526,
      2130969602,
    };
  /**
   * Five ids ending in the pair 2130969631, 2130969639. That pair also occurs, in that order, in
   * ATTRS_J, ATTRS_LOWER_N0, ATTRS_C1, ATTRS_B2, ATTRS_V4 and ATTRS_E7, and it forms the whole of
   * ATTRS_N3.
   */
  public static final int[] ATTRS_I = new int[] {
      16843072,
      2130968897,
      2130969221,
      2130969631,
      2130969639,
    };
  /**
   * 24 ids. Seven of them, 2130969370 to 2130969372 and 2130969523, 2130969525, 2130969526,
   * 2130969530, recur in ATTRS_LOWER_G2, which adds 2130969528.
   */
  public static final int[] ATTRS_J = new int[] {
      16843039,
      16843040,
      16843840,
      2130968667,
      2130968692,
      2130968693,
      2130968694,
      2130968695,
      2130968696,
      2130968698,
      2130968699,
      2130968700,
      2130968701,
      2130969145,
      2130969370,
      2130969371,
      2130969372,
      2130969523,
      2130969525,
      2130969526,
      2130969530,
      2130969631,
      2130969639,
      2130969644,
    };
  public static final int[] ATTRS_LOWER_H0 = new int[] {
      2130968630,
    };
  public static final int[] ATTRS_LOWER_I0 = new int[] {
      2130969587,
      2130969642,
    };
  /**
   * 13 ids. Its five values from 2130968913 up all lie within the seven consecutive values,
   * 2130968913 to 2130968919, that open ATTRS_H5_2.
   */
  public static final int[] ATTRS_LOWER_J0 = new int[] {
      16843071,
      16843072,
      2130968743,
      2130968744,
      2130968745,
      2130968747,
      2130968748,
      2130968749,
      2130968913,
      2130968914,
      2130968916,
      2130968917,
      2130968919,
    };
  /**
   * Eleven strictly consecutive ids, 2130968751 to 2130968761, so the value at position i equals
   * 2130968751 plus i; position 4, for example, holds 2130968755.
   */
  public static final int[] ATTRS_LOWER_K0 = new int[] {
      2130968751,
      2130968752,
      2130968753,
      2130968754,
      2130968755,
      2130968756,
      2130968757,
      2130968758,
      2130968759,
      2130968760,
      2130968761,
    };
  public static final int[] ATTRS_LOWER_M0 = new int[] {
      16843016,
      2130968765,
      2130968766,
      2130968767,
    };
  /**
   * 42 ids at positions 0 to 41. That is long enough for the run ending at VALUE_Z4 = 32, but not
   * for the run reaching 73.
   */
  public static final int[] ATTRS_LOWER_N0 = new int[] {
      16842804,
      16842901,
      16842904,
      16842923,
      16843039,
      16843087,
      16843237,
      2130968771,
      2130968772,
      2130968776,
      2130968777,
      2130968780,
      2130968781,
      2130968782,
      2130968784,
      2130968785,
      2130968786,
      2130968787,
      2130968788,
      2130968789,
      2130968790,
      2130968795,
      2130968796,
      2130968797,
      2130968799,
      2130968815,
      2130968816,
      2130968817,
      2130968818,
      2130968819,
      2130968820,
      2130968821,
      2130969040,
      2130969169,
      2130969183,
      2130969188,
      2130969605,
      2130969631,
      2130969639,
      2130969653,
      2130969820,
      2130969835,
    };
  /**
   * Seven ids. 2130969628 and 2130969669 among them also occur in ATTRS_W2.
   */
  public static final int[] ATTRS_LOWER_C1 = new int[] {
      2130968770,
      2130968791,
      2130968792,
      2130968793,
      2130969628,
      2130969667,
      2130969669,
    };
  public static final int[] ATTRS_LOWER_D1 = new int[] {
      2130969204,
      2130969206,
      2130969207,
    };
  public static final int[] ATTRS_LOWER_E1 = new int[] {
      2130968811,
      2130968814,
    };
  public static final int[] ATTRS_LOWER_H1 = new int[] {
      2130968812,
      2130969401,
      2130969629,
    };
  /**
   * 24 ids, including eight consecutive values, 2130969058 to 2130969065, at positions 4 to 11.
   */
  public static final int[] ATTRS_LOWER_L1 = new int[] {
      2130968826,
      2130968827,
      2130968828,
      2130968920,
      2130969058,
      2130969059,
      2130969060,
      2130969061,
      2130969062,
      2130969063,
      2130969064,
      2130969065,
      2130969073,
      2130969139,
      2130969427,
      2130969613,
      2130969615,
      2130969712,
      2130969869,
      2130969871,
      2130969872,
      2130969879,
      2130969882,
      2130969885,
    };
  public static final int[] ATTRS_LOWER_M1 = new int[] {
      2130969268,
      2130969269,
    };
  public static final int[] ATTRS_LOWER_N1 = new int[] {
      16843173,
      16843551,
      16844359,
      2130968631,
      2130969252,
    };
  /**
   * Four ids. 16843015, 2130968730 and 2130968740 also occur in ATTRS_X3, while 2130968741 does
   * not.
   */
  public static final int[] ATTRS_LOWER_O1 = new int[] {
      16843015,
      2130968730,
      2130968740,
      2130968741,
    };
  /**
   * 124 ascending ids at positions 0 to 123. ATTRS_LOWER_S1 is close to it but not equal: it drops
   * 2130969288, 2130969311, 2130969582, 2130969583, 2130969912 and 2130969937 and adds five other
   * values, so its length is 124 - 6 + 5 = 123. Positions do not carry over between the two
   * arrays; 16843551, for example, is at position 13 here.
   */
  public static final int[] ATTRS_LOWER_P1 = new int[] {
      16842948,
      16842960,
      16842972,
      16842996,
      16842997,
      16842999,
      16843000,
      16843001,
      16843002,
      16843039,
      16843040,
      16843071,
      16843072,
      16843551,
      16843552,
      16843553,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843701,
      16843702,
      16843770,
      16843840,
      2130968635,
      2130968638,
      2130968687,
      2130968688,
      2130968689,
      2130968763,
      2130968902,
      2130968903,
      2130968999,
      2130969108,
      2130969109,
      2130969110,
      2130969111,
      2130969112,
      2130969113,
      2130969114,
      2130969115,
      2130969116,
      2130969117,
      2130969118,
      2130969119,
      2130969120,
      2130969122,
      2130969123,
      2130969124,
      2130969125,
      2130969126,
      2130969159,
      2130969270,
      2130969271,
      2130969272,
      2130969273,
      2130969274,
      2130969275,
      2130969276,
      2130969277,
      2130969278,
      2130969279,
      2130969280,
      2130969281,
      2130969282,
      2130969283,
      2130969284,
      2130969285,
      2130969286,
      2130969287,
      2130969288,
      2130969289,
      2130969290,
      2130969291,
      2130969292,
      2130969293,
      2130969294,
      2130969295,
      2130969296,
      2130969297,
      2130969298,
      2130969299,
      2130969300,
      2130969301,
      2130969302,
      2130969303,
      2130969304,
      2130969305,
      2130969306,
      2130969307,
      2130969308,
      2130969309,
      2130969310,
      2130969311,
      2130969312,
      2130969313,
      2130969314,
      2130969315,
      2130969317,
      2130969318,
      2130969322,
      2130969323,
      2130969324,
      2130969325,
      2130969326,
      2130969327,
      2130969328,
      2130969331,
      2130969342,
      2130969489,
      2130969490,
      2130969539,
      2130969547,
      2130969553,
      2130969582,
      2130969583,
      2130969584,
      2130969912,
      2130969914,
      2130969916,
      2130969937,
    };
  /**
   * 115 ascending ids. Many of its values from 2130969108 onward also occur in ATTRS_LOWER_P1, but
   * its opening entries differ, so equal values sit at different positions; 16843039, for
   * instance, is at position 14 here and at 9 there.
   */
  public static final int[] ATTRS_LOWER_Q1 = new int[] {
      16842948,
      16842965,
      16842966,
      16842967,
      16842968,
      16842969,
      16842972,
      16842996,
      16842997,
      16842998,
      16842999,
      16843000,
      16843001,
      16843002,
      16843039,
      16843040,
      16843071,
      16843072,
      16843699,
      16843700,
      16843701,
      16843702,
      16843840,
      16844091,
      16844092,
      2130968687,
      2130968688,
      2130968689,
      2130968763,
      2130968803,
      2130968804,
      2130968805,
      2130968806,
      2130968807,
      2130968899,
      2130968902,
      2130968903,
      2130969108,
      2130969109,
      2130969110,
      2130969111,
      2130969112,
      2130969113,
      2130969114,
      2130969115,
      2130969116,
      2130969117,
      2130969118,
      2130969119,
      2130969120,
      2130969122,
      2130969123,
      2130969124,
      2130969125,
      2130969126,
      2130969159,
      2130969261,
      2130969270,
      2130969271,
      2130969272,
      2130969273,
      2130969274,
      2130969275,
      2130969276,
      2130969277,
      2130969278,
      2130969279,
      2130969280,
      2130969281,
      2130969282,
      2130969283,
      2130969284,
      2130969285,
      2130969286,
      2130969287,
      2130969288,
      2130969289,
      2130969290,
      2130969291,
      2130969292,
      2130969293,
      2130969294,
      2130969295,
      2130969296,
      2130969297,
      2130969298,
      2130969299,
      2130969300,
      2130969301,
      2130969302,
      2130969303,
      2130969304,
      2130969305,
      2130969306,
      2130969307,
      2130969308,
      2130969309,
      2130969310,
      2130969311,
      2130969312,
      2130969313,
      2130969314,
      2130969315,
      2130969317,
      2130969318,
      2130969322,
      2130969323,
      2130969324,
      2130969325,
      2130969326,
      2130969327,
      2130969328,
      2130969331,
      2130969336,
      2130969342,
    };
  public static final int[] ATTRS_LOWER_R1 = new int[] {
      2130968905,
      2130969552,
    };
  /**
   * 123 ids. The added values 16843189 and 16843190 come before 16843551, which pushes that value
   * to position 15 here, against 13 in ATTRS_LOWER_P1. The other added values are 2130968898,
   * 2130968973 and 2130969700.
   */
  public static final int[] ATTRS_LOWER_S1 = new int[] {
      16842948,
      16842960,
      16842972,
      16842996,
      16842997,
      16842999,
      16843000,
      16843001,
      16843002,
      16843039,
      16843040,
      16843071,
      16843072,
      16843189,
      16843190,
      16843551,
      16843552,
      16843553,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843701,
      16843702,
      16843770,
      16843840,
      2130968635,
      2130968638,
      2130968687,
      2130968688,
      2130968689,
      2130968763,
      2130968898,
      2130968902,
      2130968903,
      2130968973,
      2130968999,
      2130969108,
      2130969109,
      2130969110,
      2130969111,
      2130969112,
      2130969113,
      2130969114,
      2130969115,
      2130969116,
      2130969117,
      2130969118,
      2130969119,
      2130969120,
      2130969122,
      2130969123,
      2130969124,
      2130969125,
      2130969126,
      2130969159,
      2130969270,
      2130969271,
      2130969272,
      2130969273,
      2130969274,
      2130969275,
      2130969276,
      2130969277,
      2130969278,
      2130969279,
      2130969280,
      2130969281,
      2130969282,
      2130969283,
      2130969284,
      2130969285,
      2130969286,
      2130969287,
      2130969289,
      2130969290,
      2130969291,
      2130969292,
      2130969293,
      2130969294,
      2130969295,
      2130969296,
      2130969297,
      2130969298,
      2130969299,
      2130969300,
      2130969301,
      2130969302,
      2130969303,
      2130969304,
      2130969305,
      2130969306,
      2130969307,
      2130969308,
      2130969309,
      2130969310,
      2130969312,
      2130969313,
      2130969314,
      2130969315,
      2130969317,
      2130969318,
      2130969322,
      2130969323,
      2130969324,
      2130969325,
      2130969326,
      2130969327,
      2130969328,
      2130969331,
      2130969342,
      2130969489,
      2130969490,
      2130969539,
      2130969547,
      2130969553,
      2130969584,
      2130969700,
      2130969914,
      2130969916,
    };
  public static final int[] ATTRS_LOWER_T1 = new int[] {
      2130969251,
      2130969710,
    };
  public static final int[] ATTRS_LOWER_U1 = new int[] {
      16842931,
      2130969265,
      2130969266,
      2130969267,
      2130969316,
      2130969329,
      2130969330,
    };
  /**
   * Eleven ids. Between 2130968947 and 2130968956 every value occurs except 2130968953.
   */
  public static final int[] ATTRS_LOWER_V1 = new int[] {
      2130968646,
      2130968947,
      2130968948,
      2130968949,
      2130968950,
      2130968951,
      2130968952,
      2130968954,
      2130968955,
      2130968956,
      2130969435,
    };
  public static final int[] ATTRS_LOWER_W1 = new int[] {
      2130968644,
      2130968645,
      2130968686,
      2130968834,
      2130969004,
      2130969144,
      2130969676,
      2130969841,
    };
  /**
   * Its one value, 2130969022, also occurs in ATTRS_LOWER_A, ATTRS_LOWER_K, ATTRS_H,
   * ATTRS_LOWER_Y1, ATTRS_C1, ATTRS_B2, ATTRS_T4, ATTRS_V4, ATTRS_U5 and ATTRS_T6.
   */
  public static final int[] ATTRS_LOWER_X1 = new int[] {
      2130969022,
    };
  /**
   * Seven ids. 2130969169 and 2130969653 among them also occur in both ATTRS_LOWER_N0 and
   * ATTRS_C1.
   */
  public static final int[] ATTRS_LOWER_Y1 = new int[] {
      2130968825,
      2130969022,
      2130969066,
      2130969067,
      2130969169,
      2130969653,
      2130969659,
    };
  /**
   * Two ids. ATTRS_S1 holds only the first of them, 2130968690, so the two arrays agree at
   * position 0 and only this one has a position 1.
   */
  public static final int[] ATTRS_LOWER_Z1 = new int[] {
      2130968690,
      2130968691,
    };
  /**
   * 17 ids at positions 0 to 16. Like ATTRS_W2 and ATTRS_O5_2, it begins with 16842766.
   */
  public static final int[] ATTRS_C1 = new int[] {
      16842766,
      2130968667,
      2130968668,
      2130968705,
      2130969022,
      2130969040,
      2130969081,
      2130969082,
      2130969169,
      2130969181,
      2130969425,
      2130969578,
      2130969605,
      2130969631,
      2130969639,
      2130969653,
      2130969925,
    };
  public static final int[] ATTRS_S1 = new int[] {
      2130968690,
    };
  public static final int[] ATTRS_U1 = new int[] {
      2130969238,
      2130969348,
    };
  /**
   * Seven consecutive ids, 2130969129 to 2130969135, so position i holds 2130969129 plus i.
   */
  public static final int[] ATTRS_V1 = new int[] {
      2130969129,
      2130969130,
      2130969131,
      2130969132,
      2130969133,
      2130969134,
      2130969135,
    };
  /**
   * Ten ids in ascending order: five eight-digit values first, then five larger ones.
   */
  public static final int[] ATTRS_W1 = new int[] {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      2130969127,
      2130969136,
      2130969137,
      2130969138,
      2130969921,
    };
  public static final int[] ATTRS_X1 = new int[] {
      16843017,
      16843264,
      2130969141,
    };
  /**
   * Three ids. ATTRS_LOWER_C2 holds the first and third of them, so 16842961 is at position 2 here
   * but at position 1 there.
   */
  public static final int[] ATTRS_LOWER_B2 = new int[] {
      16842755,
      16842960,
      16842961,
    };
  public static final int[] ATTRS_LOWER_C2 = new int[] {
      16842755,
      16842961,
    };
  /**
   * Twelve ascending ids of eight digits each, at positions 0 to 11.
   */
  public static final int[] ATTRS_LOWER_D2 = new int[] {
      16843165,
      16843166,
      16843169,
      16843170,
      16843171,
      16843172,
      16843265,
      16843275,
      16844048,
      16844049,
      16844050,
      16844051,
    };
  public static final int[] ATTRS_LOWER_E2 = new int[] {
      16843173,
      16844052,
    };
  public static final int[] ATTRS_LOWER_F2 = new int[] {
      2130968633,
      2130968702,
      2130968724,
      2130968921,
      2130968942,
      2130969197,
      2130969198,
      2130969199,
      2130969200,
      2130969521,
      2130969607,
      2130969608,
      2130969610,
      2130969939,
    };
  public static final int[] ATTRS_LOWER_G2 = new int[] {
      2130969370,
      2130969371,
      2130969372,
      2130969523,
      2130969525,
      2130969526,
      2130969528,
      2130969530,
    };
  /**
   * 19 ids. Every entry of ATTRS_O8 also occurs here, and ATTRS_LOWER_I2 holds all of them except
   * 16843552, 16843553 and 2130969912.
   */
  public static final int[] ATTRS_LOWER_H2 = new int[] {
      16843551,
      16843552,
      16843553,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843770,
      16843840,
      2130968946,
      2130969143,
      2130969489,
      2130969491,
      2130969912,
      2130969914,
      2130969916,
    };
  /**
   * 21 ids whose first 16 match those of ATTRS_LOWER_K2 position for position. Its last five,
   * 2130969941 to 2130969945, sit one higher than that array's 2130969940 to 2130969944.
   */
  public static final int[] ATTRS_LOWER_I2 = new int[] {
      16843551,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843770,
      16843840,
      2130968946,
      2130969143,
      2130969489,
      2130969491,
      2130969914,
      2130969916,
      2130969941,
      2130969942,
      2130969943,
      2130969944,
      2130969945,
    };
  public static final int[] ATTRS_LOWER_J2 = new int[] {
      2130968946,
      2130968999,
      2130969143,
      2130969249,
      2130969491,
      2130969539,
      2130969541,
      2130969542,
      2130969543,
      2130969544,
      2130969670,
      2130969914,
    };
  public static final int[] ATTRS_LOWER_K2 = new int[] {
      16843551,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843770,
      16843840,
      2130968946,
      2130969143,
      2130969489,
      2130969491,
      2130969914,
      2130969916,
      2130969940,
      2130969941,
      2130969942,
      2130969943,
      2130969944,
    };
  /**
   * 13 ids. 2130969918 to 2130969920 and 2130969934 to 2130969936 form two runs of three
   * consecutive values.
   */
  public static final int[] ATTRS_LOWER_L2 = new int[] {
      2130969143,
      2130969491,
      2130969492,
      2130969493,
      2130969511,
      2130969513,
      2130969514,
      2130969918,
      2130969919,
      2130969920,
      2130969934,
      2130969935,
      2130969936,
    };
  /**
   * 76 ids at positions 0 to 75, making this one of the six arrays long enough for VALUE_LOWER_Y8
   * = 73. Much of its range from 2130969270 onward also occurs in ATTRS_LOWER_P1, though
   * 2130969304 does not occur here. It ends with 2130969424, 2130969430, 2130969438 and
   * 2130969442.
   */
  public static final int[] ATTRS_LOWER_M2 = new int[] {
      16842948,
      16842996,
      16842997,
      16842999,
      16843000,
      16843001,
      16843002,
      16843701,
      16843702,
      2130968687,
      2130968688,
      2130968689,
      2130968763,
      2130968902,
      2130968903,
      2130969159,
      2130969270,
      2130969271,
      2130969272,
      2130969273,
      2130969274,
      2130969275,
      2130969276,
      2130969277,
      2130969278,
      2130969279,
      2130969280,
      2130969281,
      2130969282,
      2130969283,
      2130969284,
      2130969285,
      2130969286,
      2130969287,
      2130969288,
      2130969289,
      2130969290,
      2130969291,
      2130969292,
      2130969293,
      2130969294,
      2130969295,
      2130969296,
      2130969297,
      2130969298,
      2130969299,
      2130969300,
      2130969301,
      2130969302,
      2130969303,
      2130969305,
      2130969306,
      2130969307,
      2130969308,
      2130969309,
      2130969310,
      2130969311,
      2130969312,
      2130969313,
      2130969314,
      2130969315,
      2130969317,
      2130969318,
      2130969322,
      2130969323,
      2130969324,
      2130969325,
      2130969326,
      2130969327,
      2130969328,
      2130969331,
      2130969342,
      2130969424,
      2130969430,
      2130969438,
      2130969442,
    };
  /**
   * Nine ids. 16842948, at position 1 here, heads ATTRS_LOWER_P1, ATTRS_LOWER_Q1, ATTRS_LOWER_S1
   * and ATTRS_LOWER_M2, and it is the only entry of ATTRS_T8.
   */
  public static final int[] ATTRS_LOWER_N2 = new int[] {
      16842927,
      16842948,
      16843046,
      16843047,
      16843048,
      2130968985,
      2130968993,
      2130969431,
      2130969651,
    };
  public static final int[] ATTRS_LOWER_O2 = new int[] {
      16842931,
      16842996,
      16842997,
      16843137,
    };
  public static final int[] ATTRS_LOWER_P2 = new int[] {
      2130969201,
      2130969205,
      2130969908,
    };
  public static final int[] ATTRS_LOWER_Q2 = new int[] {
      16843436,
      16843437,
    };
  public static final int[] ATTRS_LOWER_R2 = new int[] {
      2130968660,
      2130968661,
      2130968662,
      2130968663,
      2130968667,
    };
  /**
   * Six consecutive ids, 2130969373 to 2130969378, so position i holds 2130969373 plus i.
   */
  public static final int[] ATTRS_LOWER_S2 = new int[] {
      2130969373,
      2130969374,
      2130969375,
      2130969376,
      2130969377,
      2130969378,
    };
  public static final int[] ATTRS_LOWER_T2 = new int[] {
      16843296,
      16843916,
      2130969012,
      2130969662,
      2130969663,
      2130969664,
      2130969665,
    };
  /**
   * 22 ids. All three entries of ATTRS_S8 occur here, 16842964 at position 0 and 2130968667 and
   * 2130968668 at positions 6 and 7, while in ATTRS_S8 they sit at 0, 1 and 2.
   */
  public static final int[] ATTRS_B2 = new int[] {
      16842964,
      16843191,
      16843192,
      16843193,
      16843194,
      16843237,
      2130968667,
      2130968668,
      2130968930,
      2130969022,
      2130969182,
      2130969184,
      2130969185,
      2130969186,
      2130969189,
      2130969190,
      2130969605,
      2130969631,
      2130969639,
      2130969713,
      2130969714,
      2130969884,
    };
  public static final int[] ATTRS_W2 = new int[] {
      16842766,
      2130968769,
      2130969628,
      2130969669,
    };
  /**
   * Eleven ids, ending with three consecutive values, 2130969957 to 2130969959.
   */
  public static final int[] ATTRS_B3 = new int[] {
      16843277,
      2130968667,
      2130968959,
      2130968960,
      2130968961,
      2130968962,
      2130969506,
      2130969589,
      2130969957,
      2130969958,
      2130969959,
    };
  /**
   * Ten ids. Its first four, 16843191 to 16843194, also follow 16842964 at the start of ATTRS_B2.
   */
  public static final int[] ATTRS_L3 = new int[] {
      16843191,
      16843192,
      16843193,
      16843194,
      2130969219,
      2130969231,
      2130969232,
      2130969239,
      2130969240,
      2130969245,
    };
  /**
   * 13 ids. 2130968771 and 2130968776 recur in ATTRS_LOWER_N0, and the pair 2130969713, 2130969714
   * also occurs in ATTRS_B2, ATTRS_U5 and ATTRS_H5_2.
   */
  public static final int[] ATTRS_W3 = new int[] {
      16843237,
      2130968746,
      2130968771,
      2130968773,
      2130968774,
      2130968775,
      2130968776,
      2130969605,
      2130969631,
      2130969639,
      2130969704,
      2130969713,
      2130969714,
    };
  /**
   * Eleven ids. Both entries of ATTRS_K3 occur here: 2130968740 at position 5 and 2130969927 at
   * position 10, its last.
   */
  public static final int[] ATTRS_X3 = new int[] {
      16843015,
      2130968730,
      2130968732,
      2130968734,
      2130968735,
      2130968740,
      2130968762,
      2130968778,
      2130969044,
      2130969051,
      2130969927,
    };
  public static final int[] ATTRS_I3 = new int[] {
      2130969705,
      2130969706,
    };
  public static final int[] ATTRS_J3 = new int[] {
      2130968986,
      2130968991,
      2130968992,
      2130968994,
      2130969258,
    };
  public static final int[] ATTRS_K3 = new int[] {
      2130968740,
      2130969927,
    };
  public static final int[] ATTRS_N3 = new int[] {
      2130969631,
      2130969639,
    };
  /**
   * Seven ids in two consecutive runs, 2130969845 to 2130969848 and 2130969903 to 2130969905.
   */
  public static final int[] ATTRS_Q3 = new int[] {
      2130969845,
      2130969846,
      2130969847,
      2130969848,
      2130969903,
      2130969904,
      2130969905,
    };
  /**
   * Three ids. ATTRS_V3 matches it at positions 1 and 2 and differs only at position 0, where it
   * holds 16842804 against 16843958 here.
   */
  public static final int[] ATTRS_R3 = new int[] {
      16843958,
      16844159,
      2130969347,
    };
  public static final int[] ATTRS_V3 = new int[] {
      16842804,
      16844159,
      2130969347,
    };
  public static final int[] ATTRS_Z3 = new int[] {
      2130968667,
      2130968813,
      2130969250,
    };
  public static final int[] ATTRS_D4 = new int[] {
      2130969366,
      2130969368,
      2130969499,
      2130969722,
      2130969870,
    };
  /**
   * Six ids. Five of them also occur in ATTRS_K4, but 16843232 does not.
   */
  public static final int[] ATTRS_J4 = new int[] {
      16842766,
      16842960,
      16843156,
      16843230,
      16843231,
      16843232,
    };
  /**
   * 23 ids. 2130969189 and 2130969190 sit side by side here, as they also do in ATTRS_B2.
   */
  public static final int[] ATTRS_K4 = new int[] {
      16842754,
      16842766,
      16842960,
      16843014,
      16843156,
      16843230,
      16843231,
      16843233,
      16843234,
      16843235,
      16843236,
      16843237,
      16843375,
      2130968592,
      2130968612,
      2130968614,
      2130968632,
      2130968906,
      2130969189,
      2130969190,
      2130969509,
      2130969646,
      2130969892,
    };
  /**
   * Nine ids. 16843052 to 16843057 form six consecutive values at positions 1 to 6.
   */
  public static final int[] ATTRS_L4 = new int[] {
      16842926,
      16843052,
      16843053,
      16843054,
      16843055,
      16843056,
      16843057,
      2130969577,
      2130969715,
    };
  /**
   * Six consecutive ids, 2130969443 to 2130969448.
   */
  public static final int[] ATTRS_M4 = new int[] {
      2130969443,
      2130969444,
      2130969445,
      2130969446,
      2130969447,
      2130969448,
    };
  public static final int[] ATTRS_N4 = new int[] {
      2130968635,
      2130968638,
      2130968999,
      2130969488,
      2130969490,
      2130969539,
      2130969582,
      2130969583,
      2130969584,
      2130969914,
    };
  public static final int[] ATTRS_O4 = new int[] {
      2130969512,
      2130969515,
    };
  public static final int[] ATTRS_P4 = new int[] {
      2130968641,
      2130968943,
      2130969261,
      2130969449,
      2130969489,
      2130969654,
    };
  public static final int[] ATTRS_Q4 = new int[] {
      2130968963,
      2130969262,
    };
  /**
   * Three consecutive ids, 2130969772 to 2130969774.
   */
  public static final int[] ATTRS_R4 = new int[] {
      2130969772,
      2130969773,
      2130969774,
    };
  public static final int[] ATTRS_S4 = new int[] {
      16843093,
      16843097,
      16843173,
      2130969369,
      2130969631,
    };
  /**
   * 16 ids at positions 0 to 15. 2130969242 to 2130969245 form four consecutive values near its
   * end.
   */
  public static final int[] ATTRS_T4 = new int[] {
      2130968615,
      2130968667,
      2130969022,
      2130969217,
      2130969218,
      2130969223,
      2130969224,
      2130969228,
      2130969229,
      2130969230,
      2130969242,
      2130969243,
      2130969244,
      2130969245,
      2130969255,
      2130969432,
    };
  public static final int[] ATTRS_U4 = new int[] {
      2130969162,
      2130969226,
      2130969434,
      2130969523,
      2130969528,
      2130969530,
      2130969631,
      2130969639,
    };
  /**
   * 36 ids at positions 0 to 35, which makes it long enough for the values up to 32 in the
   * VALUE_A4 run. It shares its first entry, 16842931, with ATTRS_LOWER_B.
   */
  public static final int[] ATTRS_V4 = new int[] {
      16842931,
      16842964,
      16842973,
      16843039,
      2130968708,
      2130968991,
      2130968992,
      2130969010,
      2130969022,
      2130969162,
      2130969218,
      2130969220,
      2130969222,
      2130969223,
      2130969224,
      2130969225,
      2130969230,
      2130969231,
      2130969232,
      2130969233,
      2130969234,
      2130969235,
      2130969236,
      2130969237,
      2130969241,
      2130969243,
      2130969245,
      2130969246,
      2130969432,
      2130969631,
      2130969639,
      2130969716,
      2130969717,
      2130969718,
      2130969719,
      2130969894,
    };
  public static final int[] ATTRS_D5 = new int[] {
      2130968810,
      2130969770,
    };
  /**
   * 19 ids. 2130969684 to 2130969688 and 2130969895 to 2130969897 form consecutive runs.
   */
  public static final int[] ATTRS_E5 = new int[] {
      2130968648,
      2130968996,
      2130968997,
      2130968998,
      2130969346,
      2130969420,
      2130969429,
      2130969494,
      2130969504,
      2130969517,
      2130969606,
      2130969684,
      2130969685,
      2130969686,
      2130969687,
      2130969688,
      2130969895,
      2130969896,
      2130969897,
    };
  public static final int[] ATTRS_F5 = new int[] {
      16843126,
      16843465,
      2130969520,
    };
  public static final int[] ATTRS_G5 = new int[] {
      2130969701,
    };
  /**
   * Five ids, each of which also occurs in ATTRS_LOWER_P1. It has no value in common with
   * ATTRS_H5_2.
   */
  public static final int[] ATTRS_H5 = new int[] {
      16842972,
      16843551,
      2130969304,
      2130969489,
      2130969937,
    };
  /**
   * Its one value also occurs in ATTRS_LOWER_H1, at position 1 there.
   */
  public static final int[] ATTRS_I5 = new int[] {
      2130969401,
    };
  public static final int[] ATTRS_K5 = new int[] {
      2130969440,
      2130969929,
    };
  public static final int[] ATTRS_N5 = new int[] {
      2130969522,
      2130969529,
    };
  /**
   * Twelve ids. 2130969083 to 2130969087 are consecutive.
   */
  public static final int[] ATTRS_O5 = new int[] {
      16842948,
      16842987,
      16842993,
      2130969083,
      2130969084,
      2130969085,
      2130969086,
      2130969087,
      2130969263,
      2130969604,
      2130969675,
      2130969690,
    };
  public static final int[] ATTRS_Q5 = new int[] {
      2130969211,
    };
  public static final int[] ATTRS_S5 = new int[] {
      2130968697,
    };
  /**
   * 13 ids. It starts with 16842804, 16843087 and 16843088 at positions 0, 1 and 2; ATTRS_V5 holds
   * the same three at positions 0, 3 and 4.
   */
  public static final int[] ATTRS_U5 = new int[] {
      16842804,
      16843087,
      16843088,
      2130968667,
      2130968964,
      2130968967,
      2130969022,
      2130969140,
      2130969170,
      2130969499,
      2130969713,
      2130969714,
      2130969868,
    };
  public static final int[] ATTRS_V5 = new int[] {
      16842804,
      16842970,
      16843039,
      16843087,
      16843088,
      16843296,
      16843364,
      2130968636,
      2130968637,
      2130968650,
      2130968657,
      2130968667,
      2130968815,
      2130968896,
      2130968966,
      2130969146,
      2130969162,
      2130969170,
      2130969191,
      2130969260,
      2130969585,
      2130969586,
      2130969616,
      2130969617,
      2130969618,
      2130969720,
      2130969729,
      2130969926,
      2130969938,
    };
  /**
   * Ten ids covering 2130968925 to 2130968935, all except 2130968930. Because of that gap, the
   * value at position 5 is 2130968931, not 2130968930.
   */
  public static final int[] ATTRS_W5 = new int[] {
      2130968925,
      2130968926,
      2130968927,
      2130968928,
      2130968929,
      2130968931,
      2130968932,
      2130968933,
      2130968934,
      2130968935,
    };
  /**
   * Eleven ids, opening with seven consecutive values, 2130968913 to 2130968919, and ending with
   * 2130969713 and 2130969714.
   */
  public static final int[] ATTRS_H5_2 = new int[] {
      2130968913,
      2130968914,
      2130968915,
      2130968916,
      2130968917,
      2130968918,
      2130968919,
      2130969631,
      2130969639,
      2130969713,
      2130969714,
    };
  /**
   * Eight ids. Its first four, 16843039, 16843040, 16843840 and 2130968667, also open ATTRS_J, and
   * its last two are the pair 2130969631, 2130969639.
   */
  public static final int[] ATTRS_I5_2 = new int[] {
      16843039,
      16843040,
      16843840,
      2130968667,
      2130968692,
      2130968924,
      2130969631,
      2130969639,
    };
  /**
   * 30 ids at positions 0 to 29. 2130969842 to 2130969844, 2130969849 to 2130969851 and 2130969855
   * to 2130969859 form consecutive runs.
   */
  public static final int[] ATTRS_O5_2 = new int[] {
      16842766,
      16842788,
      16843078,
      16843486,
      16843487,
      2130969160,
      2130969161,
      2130969253,
      2130969254,
      2130969441,
      2130969842,
      2130969843,
      2130969844,
      2130969849,
      2130969850,
      2130969851,
      2130969855,
      2130969856,
      2130969857,
      2130969858,
      2130969859,
      2130969863,
      2130969864,
      2130969865,
      2130969899,
      2130969900,
      2130969901,
      2130969906,
      2130969907,
      2130969908,
    };
  /**
   * Three consecutive ids, 2130969672 to 2130969674.
   */
  public static final int[] ATTRS_S6 = new int[] {
      2130969672,
      2130969673,
      2130969674,
    };
  /**
   * Ten ids. It holds 2130968667 and 2130968668 side by side at positions 4 and 5, as ATTRS_B2 and
   * ATTRS_S8 also do at other positions.
   */
  public static final int[] ATTRS_T6 = new int[] {
      16843039,
      2130968613,
      2130968639,
      2130968664,
      2130968667,
      2130968668,
      2130969022,
      2130969421,
      2130969631,
      2130969639,
    };
  /**
   * Five ids. Its last, 2130969561, also occurs in ATTRS_LOWER_A and ATTRS_D8.
   */
  public static final int[] ATTRS_E6 = new int[] {
      16842930,
      16843126,
      16843131,
      16843362,
      2130969561,
    };
  /**
   * Two ids. 2130968904, at position 1 here, is the first entry of ATTRS_Q8.
   */
  public static final int[] ATTRS_F6 = new int[] {
      16842960,
      2130968904,
    };
  /**
   * The same six values as ATTRS_LOWER_H, held in a separate array object.
   */
  public static final int[] ATTRS_G6 = new int[] {
      16843036,
      16843156,
      16843157,
      16843158,
      16843532,
      16843533,
    };
  public static final int[] ATTRS_H6 = new int[] {
      16843161,
    };
  public static final int[] ATTRS_I6 = new int[] {
      2130968968,
    };
  /**
   * 14 ids. 16843074, at position 2 here, is also the first entry of ATTRS_B.
   */
  public static final int[] ATTRS_J6 = new int[] {
      16843044,
      16843045,
      16843074,
      2130969656,
      2130969683,
      2130969733,
      2130969734,
      2130969738,
      2130969852,
      2130969853,
      2130969854,
      2130969898,
      2130969910,
      2130969911,
    };
  /**
   * Its one value is the last entry of both ATTRS_X3 and ATTRS_K3.
   */
  public static final int[] ATTRS_K6 = new int[] {
      2130969927,
    };
  /**
   * Three ids. 16842754 also occurs in ATTRS_K4, and 16842994 occurs in ATTRS_LOWER_G and
   * ATTRS_U8.
   */
  public static final int[] ATTRS_M6 = new int[] {
      16842754,
      16842994,
      16843087,
    };
  /**
   * 27 ids drawn from 2130969741 to 2130969769, a span of 29 values in which 2130969763 and
   * 2130969766 do not occur. Position 22 therefore holds 2130969764 rather than 2130969763.
   */
  public static final int[] ATTRS_N6 = new int[] {
      2130969741,
      2130969742,
      2130969743,
      2130969744,
      2130969745,
      2130969746,
      2130969747,
      2130969748,
      2130969749,
      2130969750,
      2130969751,
      2130969752,
      2130969753,
      2130969754,
      2130969755,
      2130969756,
      2130969757,
      2130969758,
      2130969759,
      2130969760,
      2130969761,
      2130969762,
      2130969764,
      2130969765,
      2130969767,
      2130969768,
      2130969769,
    };
  /**
   * 16 ids at positions 0 to 15. Its last four also occur in ATTRS_D.
   */
  public static final int[] ATTRS_O6 = new int[] {
      16842901,
      16842902,
      16842903,
      16842904,
      16842906,
      16842907,
      16843105,
      16843106,
      16843107,
      16843108,
      16843692,
      16844165,
      2130969128,
      2130969137,
      2130969775,
      2130969830,
    };
  public static final int[] ATTRS_C7 = new int[] {
      2130969825,
    };
  /**
   * 74 ids at positions 0 to 73, the shortest array here that still reaches 73, the largest
   * constant value. 2130968713 to 2130968723 form eleven consecutive values at positions 7 to 17.
   */
  public static final int[] ATTRS_E7 = new int[] {
      16842766,
      16842906,
      16843039,
      16843071,
      16843088,
      16843095,
      16843098,
      2130968713,
      2130968714,
      2130968715,
      2130968716,
      2130968717,
      2130968718,
      2130968719,
      2130968720,
      2130968721,
      2130968722,
      2130968723,
      2130968936,
      2130968937,
      2130968938,
      2130968939,
      2130968940,
      2130968941,
      2130968944,
      2130968945,
      2130969030,
      2130969031,
      2130969032,
      2130969033,
      2130969034,
      2130969035,
      2130969036,
      2130969037,
      2130969045,
      2130969046,
      2130969047,
      2130969048,
      2130969049,
      2130969050,
      2130969052,
      2130969053,
      2130969057,
      2130969164,
      2130969165,
      2130969166,
      2130969167,
      2130969173,
      2130969174,
      2130969175,
      2130969176,
      2130969534,
      2130969535,
      2130969536,
      2130969537,
      2130969538,
      2130969549,
      2130969550,
      2130969551,
      2130969574,
      2130969575,
      2130969576,
      2130969631,
      2130969639,
      2130969693,
      2130969694,
      2130969695,
      2130969696,
      2130969697,
      2130969698,
      2130969699,
      2130969726,
      2130969727,
      2130969728,
    };
  public static final int[] ATTRS_Z8 = new int[] {
      16842804,
      2130969038,
      2130969039,
    };
  /**
   * 30 ids. Positions 5 to 10 hold the six consecutive values 2130968907 to 2130968912, which also
   * occur in ATTRS_LOWER_A.
   */
  public static final int[] ATTRS_D8 = new int[] {
      16842927,
      16843072,
      2130968731,
      2130968823,
      2130968824,
      2130968907,
      2130968908,
      2130968909,
      2130968910,
      2130968911,
      2130968912,
      2130969365,
      2130969367,
      2130969422,
      2130969432,
      2130969497,
      2130969498,
      2130969561,
      2130969721,
      2130969723,
      2130969724,
      2130969869,
      2130969873,
      2130969874,
      2130969875,
      2130969876,
      2130969877,
      2130969878,
      2130969880,
      2130969881,
    };
  /**
   * Nine ascending ids: seven of eight digits, followed by two larger ones.
   */
  public static final int[] ATTRS_E8 = new int[] {
      16842804,
      16842904,
      16842965,
      16842998,
      16843071,
      16843072,
      16843087,
      2130968667,
      2130969652,
    };
  /**
   * Twelve ids, each of which also occurs in ATTRS_LOWER_H2. The first, 16843552, sits at position
   * 1 there.
   */
  public static final int[] ATTRS_O8 = new int[] {
      16843552,
      16843553,
      16843554,
      16843555,
      16843556,
      16843557,
      16843558,
      16843559,
      16843560,
      16843770,
      16843840,
      2130969912,
    };
  /**
   * Eleven ids at positions 0 to 10. 16842960 at position 0 also opens ATTRS_LOWER_I and ATTRS_F6.
   */
  public static final int[] ATTRS_P8 = new int[] {
      16842960,
      2130968656,
      2130968900,
      2130968901,
      2130969016,
      2130969262,
      2130969486,
      2130969539,
      2130969691,
      2130969913,
      2130969915,
    };
  /**
   * Five ids. After 2130968904 come four consecutive values, 2130969598 to 2130969601.
   */
  public static final int[] ATTRS_Q8 = new int[] {
      2130968904,
      2130969598,
      2130969599,
      2130969600,
      2130969601,
    };
  public static final int[] ATTRS_R8 = new int[] {
      16842752,
      16842970,
      2130969524,
      2130969527,
      2130969840,
    };
  /**
   * Three ids, all of which also occur in ATTRS_B2.
   */
  public static final int[] ATTRS_S8 = new int[] {
      16842964,
      2130968667,
      2130968668,
    };
  /**
   * Length 1. Its value also heads ATTRS_LOWER_P1, ATTRS_LOWER_Q1, ATTRS_LOWER_S1 and
   * ATTRS_LOWER_M2.
   */
  public static final int[] ATTRS_T8 = new int[] {
      16842948,
    };
  /**
   * Three ascending ids, the last entries of the class. 16842960 here also opens ATTRS_LOWER_I,
   * ATTRS_F6 and ATTRS_P8.
   */
  public static final int[] ATTRS_U8 = new int[] {
      16842960,
      16842994,
      16842995,
    };
}
