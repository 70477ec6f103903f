/*
 * Gives each block of a dotted-id tree a string id, and gives each of its fields and child blocks
 * a zero-based position. Each nested interface stands for one block: fqid is its id, each _NNN
 * constant is the position of the field whose id ends in .NNN, and each _NNN_fqid is that field's
 * full id. A parent declares a position and an id literal for each child. The child's interface
 * reads its idx and fqid back from those parent constants, so the tree is wired through constant
 * references rather than through nesting. Field positions and child positions are separate
 * counters, and both start at 0.
 */
package n4ds.neorau.p27v01.all;

/**
 * Indices and fully qualified ids of the fields and child blocks of each
 * standard index block.
 */
public interface StdIdxBlocksFields
{	
  /**
   * Top of the tree: unlike the child blocks it has no idx, and its fqid is a literal rather than
   * a reference to a parent constant. Field codes 004 and 007 have no constant, so positions 0 to
   * 5 cover codes 001, 002, 003, 005, 006 and 008.
   */
  interface S10_G00_00
  {
    /**
     * The six field ids in this block are built from this value, so changing it renames them all
     * at once. The child ids below are separate literals and do not follow it.
     */
    public static final String fqid = "S10.G00.00";

    /**
     * Positions count the listed fields, not the numeric code: _001 is 0 but _005 is 3 because
     * code 004 is skipped. Inserting a field between two existing ones means every later field in
     * the block must move up by one to keep the positions dense.
     */
    public static final int _001= 0;
    /**
     * Java folds this concatenation at compile time, giving "S10.G00.00.001". As a compile-time
     * constant it is copied into any class that uses it, so those classes must be recompiled when
     * it changes.
     */
    public static final String _001_fqid = fqid + ".001";
    public static final int _002= 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003= 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _005= 3;
    public static final String _005_fqid = fqid + ".005";
    public static final int _006= 4;
    public static final String _006_fqid = fqid + ".006";
    public static final int _008= 5;
    public static final String _008_fqid = fqid + ".008";

    /**
     * Child positions form their own sequence starting at 0, so S10_G00_01 has the same value 0 as
     * _001. A caller must know whether it is indexing fields or children.
     */
    public static final int S10_G00_01 = 0;
    /**
     * The child id is a full literal, not fqid plus a suffix, because a child's id is not an
     * extension of its parent's. The S10_G00_01 interface reads this string as its own fqid.
     */
    public static final String S10_G00_01_fqid = "S10.G00.01";

    public static final int S10_G00_02 = 1;
    public static final String S10_G00_02_fqid = "S10.G00.02";

    /**
     * S20_G00_05 is the third child, at position 2, even though its id starts with S20 rather than
     * S10. The prefix of an id does not show where the block sits in this tree.
     */
    public static final int S20_G00_05 = 2;
    public static final String S20_G00_05_fqid = "S20.G00.05";
  }

  /**
   * Child of S10_G00_00 in which all ten field codes from 001 to 010 are present, so here each
   * position is exactly one less than its code.
   */
  interface S10_G00_01
  {
    /**
     * Read from the parent's constant rather than written again, so reordering the parent's
     * children updates this value without touching this interface. Its value is 0.
     */
    public static final int idx = StdIdxBlocksFields.S10_G00_00.S10_G00_01;
    /**
     * Resolves through the parent to "S10.G00.01". The field ids below derive from it, so for
     * example _010_fqid becomes "S10.G00.01.010".
     */
    public static final String fqid = StdIdxBlocksFields.S10_G00_00.S10_G00_01_fqid;
    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 4;
    public static final String _005_fqid = fqid + ".005";
    public static final int _006 = 5;
    public static final String _006_fqid = fqid + ".006";
    public static final int _007 = 6;
    public static final String _007_fqid = fqid + ".007";
    public static final int _008 = 7;
    public static final String _008_fqid = fqid + ".008";
    public static final int _009 = 8;
    public static final String _009_fqid = fqid + ".009";
    public static final int _010 = 9;
    public static final String _010_fqid = fqid + ".010";

  }

  /**
   * Codes 001, 002, 004 and 005 map to positions 0 to 3. Code 003 has no constant, so _004 is 2
   * rather than 3.
   */
  interface S10_G00_02
  {
    /**
     * Position 1 among the children of S10_G00_00, between S10_G00_01 and S20_G00_05.
     */
    public static final int idx = StdIdxBlocksFields.S10_G00_00.S10_G00_02;
    public static final String fqid = StdIdxBlocksFields.S10_G00_00.S10_G00_02_fqid;
    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _004 = 2;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 3;
    public static final String _005_fqid = fqid + ".005";
  }

  /**
   * A child of S10_G00_00 at position 2 and also the parent of three blocks of its own, so it
   * links the S10 block to the S20 and S21 blocks below.
   */
  interface S20_G00_05
  {
    public static final int idx = StdIdxBlocksFields.S10_G00_00.S20_G00_05;
    public static final String fqid = StdIdxBlocksFields.S10_G00_00.S20_G00_05_fqid;
    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 4;
    public static final String _005_fqid = fqid + ".005";
    /**
     * Codes 006 and 008 are absent, so _007 takes position 5 and _009 takes position 6.
     */
    public static final int _007 = 5;
    public static final String _007_fqid = fqid + ".007";
    public static final int _009 = 6;
    public static final String _009_fqid = fqid + ".009";
    public static final int _010 = 7;
    public static final String _010_fqid = fqid + ".010";
    public static final int _011 = 8;
    public static final String _011_fqid = fqid + ".011";

    /**
     * S20_G00_07, S20_G00_96 and S21_G00_06 take their idx and fqid from these three child
     * constants.
     */
    public static final int S20_G00_07 = 0;
    public static final String S20_G00_07_fqid = "S20.G00.07";
    public static final int S20_G00_96 = 1;
    public static final String S20_G00_96_fqid = "S20.G00.96";
    public static final int S21_G00_06 = 2;
    public static final String S21_G00_06_fqid = "S21.G00.06";
  }

  /**
   * Leaf block with four consecutive field codes. Its idx resolves to 0 inside S20_G00_05.
   */
  interface S20_G00_07
  {
    public static final int idx = StdIdxBlocksFields.S20_G00_05.S20_G00_07;
    public static final String fqid = StdIdxBlocksFields.S20_G00_05.S20_G00_07_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
  }

  /**
   * Only two fields, with codes 010 and 902, at positions 0 and 1. The large gap between the codes
   * leaves no gap in the positions.
   */
  interface S20_G00_96
  {
    public static final int idx = StdIdxBlocksFields.S20_G00_05.S20_G00_96;
    public static final String fqid = StdIdxBlocksFields.S20_G00_05.S20_G00_96_fqid;

    /**
     * _010 is position 0 here, while in other blocks a field named _010 is 3, 7 or 9. A position
     * only means something together with the block interface it comes from.
     */
    public static final int _010 = 0;
    public static final String _010_fqid = fqid + ".010";

    public static final int _902 = 1;
    public static final String _902_fqid = fqid + ".902";
  }

  /**
   * Single-child block: S21_G00_11 is its only child, at position 0, while its eleven fields take
   * positions 0 to 10.
   */
  interface S21_G00_06
  {
    public static final int idx = StdIdxBlocksFields.S20_G00_05.S21_G00_06;
    public static final String fqid = StdIdxBlocksFields.S20_G00_05.S21_G00_06_fqid;
    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _004 = 2;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 3;
    public static final String _005_fqid = fqid + ".005";
    public static final int _006 = 4;
    public static final String _006_fqid = fqid + ".006";
    public static final int _007 = 5;
    public static final String _007_fqid = fqid + ".007";
    public static final int _008 = 6;
    public static final String _008_fqid = fqid + ".008";
    public static final int _010 = 7;
    public static final String _010_fqid = fqid + ".010";
    public static final int _011 = 8;
    public static final String _011_fqid = fqid + ".011";
    /**
     * After _011 at 8 the codes jump to 903 and 910, which take the next positions, 9 and 10.
     */
    public static final int _903 = 9;
    public static final String _903_fqid = fqid + ".903";
    public static final int _910 = 10;
    public static final String _910_fqid = fqid + ".910";

    public static final int S21_G00_11 = 0;
    public static final String S21_G00_11_fqid = "S21.G00.11";
  }

  /**
   * Has twelve fields and three children. Through S21_G00_20, S21_G00_22 and S21_G00_30 it heads
   * the deepest part of the tree.
   */
  interface S21_G00_11
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_06.S21_G00_11;
    public static final String fqid = StdIdxBlocksFields.S21_G00_06.S21_G00_11_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _003 = 1;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 2;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 3;
    public static final String _005_fqid = fqid + ".005";
    public static final int _006 = 4;
    public static final String _006_fqid = fqid + ".006";
    public static final int _007 = 5;
    public static final String _007_fqid = fqid + ".007";
    /**
     * Codes 008 to 014 have no constant, so _015 follows _007 directly at position 6.
     */
    public static final int _015 = 6;
    public static final String _015_fqid = fqid + ".015";
    public static final int _016 = 7;
    public static final String _016_fqid = fqid + ".016";
    public static final int _021 = 8;
    public static final String _021_fqid = fqid + ".021";
    public static final int _904 = 9;
    public static final String _904_fqid = fqid + ".904";
    public static final int _905 = 10;
    public static final String _905_fqid = fqid + ".905";
    public static final int _910 = 11;
    public static final String _910_fqid = fqid + ".910";
    /**
     * Child numbering restarts at 0 right after the last field position, 11. The missing blank
     * line here does not join the two sequences.
     */
    public static final int S21_G00_20 = 0;
    public static final String S21_G00_20_fqid = "S21.G00.20";
    public static final int S21_G00_22 = 1;
    public static final String S21_G00_22_fqid = "S21.G00.22";
    public static final int S21_G00_30 = 2;
    public static final String S21_G00_30_fqid = "S21.G00.30";
  }

  /**
   * Leaf child of S21_G00_11 at position 0. Codes 008 and 009 are skipped, so _010 is position 7.
   */
  interface S21_G00_20
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_11.S21_G00_20;
    public static final String fqid = StdIdxBlocksFields.S21_G00_11.S21_G00_20_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";

    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";

    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 4;
    public static final String _005_fqid = fqid + ".005";
    public static final int _006 = 5;
    public static final String _006_fqid = fqid + ".006";
    public static final int _007 = 6;
    public static final String _007_fqid = fqid + ".007";
    public static final int _010 = 7;
    public static final String _010_fqid = fqid + ".010";
    public static final int _011 = 8;
    public static final String _011_fqid = fqid + ".011";
    public static final int _012 = 9;
    public static final String _012_fqid = fqid + ".012";
  }

  /**
   * Has five consecutive fields and one child, S21_G00_23, at position 0.
   */
  interface S21_G00_22
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_11.S21_G00_22;
    public static final String fqid = StdIdxBlocksFields.S21_G00_11.S21_G00_22_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 4;
    public static final String _005_fqid = fqid + ".005";

    /**
     * S21_G00_23 reads its idx and fqid from this pair.
     */
    public static final int S21_G00_23 = 0;
    public static final String S21_G00_23_fqid = "S21.G00.23";
  }

  /**
   * Leaf under S21_G00_22. Six consecutive codes give positions 0 to 5.
   */
  interface S21_G00_23
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_22.S21_G00_23;
    public static final String fqid = StdIdxBlocksFields.S21_G00_22.S21_G00_23_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 4;
    public static final String _005_fqid = fqid + ".005";

    public static final int _006 = 5;
    public static final String _006_fqid = fqid + ".006";

  }

  /**
   * Largest block here, with 26 field positions (0 to 25) and four children. Each of the four
   * child interfaces below reads its idx and fqid from this block.
   */
  interface S21_G00_30
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_11.S21_G00_30;
    public static final String fqid = StdIdxBlocksFields.S21_G00_11.S21_G00_30_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";

    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";

    public static final int _003= 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004= 3;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005= 4;
    public static final String _005_fqid = fqid + ".005";
    public static final int _006= 5;
    public static final String _006_fqid = fqid + ".006";
    public static final int _007= 6;
    public static final String _007_fqid = fqid + ".007";
    public static final int _008= 7;
    public static final String _008_fqid = fqid + ".008";
    public static final int _009= 8;
    public static final String _009_fqid = fqid + ".009";
    public static final int _010= 9;
    public static final String _010_fqid = fqid + ".010";
    public static final int _011= 10;
    public static final String _011_fqid = fqid + ".011";
    public static final int _012= 11;
    public static final String _012_fqid = fqid + ".012";
    public static final int _014= 12;
    public static final String _014_fqid = fqid + ".014";
    public static final int _015= 13;
    public static final String _015_fqid = fqid + ".015";
    public static final int _016= 14;
    public static final String _016_fqid = fqid + ".016";
    public static final int _017= 15;
    public static final String _017_fqid = fqid + ".017";
    public static final int _018= 16;
    public static final String _018_fqid = fqid + ".018";
    public static final int _019= 17;
    public static final String _019_fqid = fqid + ".019";
    public static final int _020= 18;
    public static final String _020_fqid = fqid + ".020";
    /**
     * Worked example of a gap: _020 is 18 and code 021 is absent, so _022 is 19. Codes 023 to 026
     * are also absent, so _027 is 20 rather than 24.
     */
    public static final int _022= 19;
    public static final String _022_fqid = fqid + ".022";
    public static final int _027= 20;
    public static final String _027_fqid = fqid + ".027";
    public static final int _028= 21;
    public static final String _028_fqid = fqid + ".028";
    public static final int _029= 22;
    public static final String _029_fqid = fqid + ".029";
    /**
     * After _029 at 22 the codes jump to 311, 312 and 313, which continue the positions at 23, 24
     * and 25.
     */
    public static final int _311= 23;
    public static final String _311_fqid = fqid + ".311";
    public static final int _312= 24;
    public static final String _312_fqid = fqid + ".312";
    public static final int _313= 25;
    public static final String _313_fqid = fqid + ".313";

    /**
     * Child positions 0 to 3 belong to S21_G00_31, S21_G00_47, S21_G00_50 and S21_G00_97. Adding a
     * child in the middle would change the idx of each later sibling.
     */
    public static final int S21_G00_31= 0;
    public static final String S21_G00_31_fqid = "S21.G00.31";
    public static final int S21_G00_47= 1;
    public static final String S21_G00_47_fqid = "S21.G00.47";
    public static final int S21_G00_50= 2;
    public static final String S21_G00_50_fqid = "S21.G00.50";
    public static final int S21_G00_97= 3;
    public static final String S21_G00_97_fqid = "S21.G00.97";
  }

  /**
   * Leaf under S21_G00_30 whose codes jump from 001 to 008, so _008 is position 1 and _011 is
   * position 4.
   */
  interface S21_G00_31
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_30.S21_G00_31;
    public static final String fqid = StdIdxBlocksFields.S21_G00_30.S21_G00_31_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";

    public static final int _008 = 1;
    public static final String _008_fqid = fqid + ".008";

    public static final int _009 = 2;
    public static final String _009_fqid = fqid + ".009";

    public static final int _010 = 3;
    public static final String _010_fqid = fqid + ".010";

    public static final int _011 = 4;
    public static final String _011_fqid = fqid + ".011";
  }

  /**
   * Seven consecutive fields plus one child, S21_G00_48. Its idx of 1 places it between S21_G00_31
   * and S21_G00_50 among the children of S21_G00_30.
   */
  interface S21_G00_47
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_30.S21_G00_47;
    public static final String fqid = StdIdxBlocksFields.S21_G00_30.S21_G00_47_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 4;
    public static final String _005_fqid = fqid + ".005";
    public static final int _006 = 5;
    public static final String _006_fqid = fqid + ".006";
    public static final int _007 = 6;
    public static final String _007_fqid = fqid + ".007";
    public static final int S21_G00_48 = 0;
    public static final String S21_G00_48_fqid = "S21.G00.48";
  }

  /**
   * Leaf under S21_G00_47. Code 002 is absent, so fields _003 to _008 sit two below their code;
   * for example _008 is 6.
   */
  interface S21_G00_48 {
    public static final int idx = StdIdxBlocksFields.S21_G00_47.S21_G00_48;
    public static final String fqid = StdIdxBlocksFields.S21_G00_47.S21_G00_48_fqid;
    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _003 = 1;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 2;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 3;
    public static final String _005_fqid = fqid + ".005";
    public static final int _006 = 4;
    public static final String _006_fqid = fqid + ".006";
    public static final int _007 = 5;
    public static final String _007_fqid = fqid + ".007";
    public static final int _008 = 6;
    public static final String _008_fqid = fqid + ".008";
  }

  /**
   * Holds fifteen field positions and six children, more children than any other block here. Each
   * child reads its idx and fqid from the constants at the end of this interface.
   */
  interface S21_G00_50
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_30.S21_G00_50;
    public static final String fqid = StdIdxBlocksFields.S21_G00_30.S21_G00_50_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
    public static final int _006 = 4;
    public static final String _006_fqid = fqid + ".006";
    public static final int _007 = 5;
    public static final String _007_fqid = fqid + ".007";
    public static final int _008 = 6;
    public static final String _008_fqid = fqid + ".008";
    public static final int _009 = 7;
    public static final String _009_fqid = fqid + ".009";
    public static final int _011 = 8;
    public static final String _011_fqid = fqid + ".011";
    public static final int _012 = 9;
    public static final String _012_fqid = fqid + ".012";
    public static final int _013 = 10;
    public static final String _013_fqid = fqid + ".013";
    public static final int _014 = 11;
    public static final String _014_fqid = fqid + ".014";
    /**
     * Codes 015 and 016 are absent, so _017 follows _014 directly at position 12.
     */
    public static final int _017 = 12;
    public static final String _017_fqid = fqid + ".017";
    public static final int _018 = 13;
    public static final String _018_fqid = fqid + ".018";
    public static final int _019 = 14;
    public static final String _019_fqid = fqid + ".019";
    /**
     * Child positions start again at 0 after the last field position, 14.
     */
    public static final int S21_G00_51 = 0;
    public static final String S21_G00_51_fqid = "S21.G00.51";
    public static final int S21_G00_54 = 1;
    public static final String S21_G00_54_fqid = "S21.G00.54";
    public static final int S21_G00_56 = 2;
    public static final String S21_G00_56_fqid = "S21.G00.56";
    public static final int S21_G00_58 = 3;
    public static final String S21_G00_58_fqid = "S21.G00.58";
    public static final int S21_G00_68 = 4;
    public static final String S21_G00_68_fqid = "S21.G00.68";
    public static final int S21_G00_78 = 5;
    public static final String S21_G00_78_fqid = "S21.G00.78";
  }

  /**
   * Child of S21_G00_50 at position 0 and parent of S21_G00_57. Its seven fields have gaps in
   * their codes: _010 is position 2 and _018 is position 6.
   */
  interface S21_G00_51 {
    public static final int idx = StdIdxBlocksFields.S21_G00_50.S21_G00_51;
    public static final String fqid = StdIdxBlocksFields.S21_G00_50.S21_G00_51_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _010 = 2;
    public static final String _010_fqid = fqid + ".010";
    public static final int _011 = 3;
    public static final String _011_fqid = fqid + ".011";
    public static final int _013 = 4;
    public static final String _013_fqid = fqid + ".013";
    public static final int _017 = 5;
    public static final String _017_fqid = fqid + ".017";
    public static final int _018 = 6;
    public static final String _018_fqid = fqid + ".018";
    public static final int S21_G00_57 = 0;
    public static final String S21_G00_57_fqid = "S21.G00.57";
  }

  /**
   * Two-field leaf and the only child of S21_G00_51. Its fqid resolves to "S21.G00.57" through the
   * parent.
   */
  interface S21_G00_57 {
    public static final int idx = StdIdxBlocksFields.S21_G00_51.S21_G00_57;
    public static final String fqid = StdIdxBlocksFields.S21_G00_51.S21_G00_57_fqid;
    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
  }

  /**
   * Leaf at position 1 under S21_G00_50, with four consecutive fields.
   */
  interface S21_G00_54 {
    public static final int idx = StdIdxBlocksFields.S21_G00_50.S21_G00_54;
    public static final String fqid = StdIdxBlocksFields.S21_G00_50.S21_G00_54_fqid;
    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
  }

  /**
   * Leaf at position 2 under S21_G00_50. Codes 012 to 014 are absent, so _015 follows _011 at
   * position 11.
   */
  interface S21_G00_56 {
    public static final int idx = StdIdxBlocksFields.S21_G00_50.S21_G00_56;
    public static final String fqid = StdIdxBlocksFields.S21_G00_50.S21_G00_56_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";

    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";

    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";

    public static final int _005 = 4;
    public static final String _005_fqid = fqid + ".005";
    public static final int _006 = 5;
    public static final String _006_fqid = fqid + ".006";

    public static final int _007 = 6;
    public static final String _007_fqid = fqid + ".007";
    public static final int _008 = 7;
    public static final String _008_fqid = fqid + ".008";

    public static final int _009 = 8;
    public static final String _009_fqid = fqid + ".009";

    public static final int _010 = 9;
    public static final String _010_fqid = fqid + ".010";
    public static final int _011 = 10;
    public static final String _011_fqid = fqid + ".011";
    public static final int _015 = 11;
    public static final String _015_fqid = fqid + ".015";
  }

  /**
   * Leaf at position 3 under S21_G00_50, with four consecutive fields.
   */
  interface S21_G00_58
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_50.S21_G00_58;
    public static final String fqid = StdIdxBlocksFields.S21_G00_50.S21_G00_58_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
  }

  /**
   * Position 4 under S21_G00_50, with twelve consecutive fields and one child, S21_G00_69.
   */
  interface S21_G00_68
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_50.S21_G00_68;
    public static final String fqid = StdIdxBlocksFields.S21_G00_50.S21_G00_68_fqid;
    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";

    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";

    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";

    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";

    public static final int _005 = 4;
    public static final String _005_fqid = fqid + ".005";

    public static final int _006 = 5;
    public static final String _006_fqid = fqid + ".006";

    public static final int _007 = 6;
    public static final String _007_fqid = fqid + ".007";

    public static final int _008 = 7;
    public static final String _008_fqid = fqid + ".008";

    public static final int _009 = 8;
    public static final String _009_fqid = fqid + ".009";

    public static final int _010 = 9;
    public static final String _010_fqid = fqid + ".010";

    public static final int _011 = 10;
    public static final String _011_fqid = fqid + ".011";
    public static final int _012 = 11;
    public static final String _012_fqid = fqid + ".012";
    public static final int S21_G00_69 = 0;
    public static final String S21_G00_69_fqid = "S21.G00.69";

  }

  /**
   * Leaf under S21_G00_68. Code 010 is absent, so _011 takes position 9, and _012 to _014 follow
   * at 10 to 12.
   */
  interface S21_G00_69
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_68.S21_G00_69;
    public static final String fqid = StdIdxBlocksFields.S21_G00_68.S21_G00_69_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";

    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";

    public static final int _005 = 4;
    public static final String _005_fqid = fqid + ".005";

    public static final int _006 = 5;
    public static final String _006_fqid = fqid + ".006";

    public static final int _007 = 6;
    public static final String _007_fqid = fqid + ".007";

    public static final int _008 = 7;
    public static final String _008_fqid = fqid + ".008";

    public static final int _009 = 8;
    public static final String _009_fqid = fqid + ".009";

    public static final int _011 = 9;
    public static final String _011_fqid = fqid + ".011";

    public static final int _012 = 10;
    public static final String _012_fqid = fqid + ".012";

    public static final int _013 = 11;
    public static final String _013_fqid = fqid + ".013";
    public static final int _014 = 12;
    public static final String _014_fqid = fqid + ".014";

  }

  /**
   * Position 5 under S21_G00_50, with two children. Codes 005 to 007 are absent, so _008 is
   * position 4.
   */
  interface S21_G00_78
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_50.S21_G00_78;
    public static final String fqid = StdIdxBlocksFields.S21_G00_50.S21_G00_78_fqid;
    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";

    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";

    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";

    public static final int _008 = 4;
    public static final String _008_fqid = fqid + ".008";

    /**
     * S21_G00_79 and S21_G00_81 read their idx and fqid from these two pairs.
     */
    public static final int S21_G00_79 = 0;
    public static final String S21_G00_79_fqid = "S21.G00.79";

    public static final int S21_G00_81 = 1;
    public static final String S21_G00_81_fqid = "S21.G00.81";
  }

  /**
   * Two-field leaf. _004 is position 1 because codes 002 and 003 are absent.
   */
  interface S21_G00_79
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_78.S21_G00_79;
    public static final String fqid = StdIdxBlocksFields.S21_G00_78.S21_G00_79_fqid;
    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _004 = 1;
    public static final String _004_fqid = fqid + ".004";
  }

  /**
   * Leaf under S21_G00_78 at position 1. Code 006 is absent, so _007 is position 5.
   */
  interface S21_G00_81
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_78.S21_G00_81;
    public static final String fqid = StdIdxBlocksFields.S21_G00_78.S21_G00_81_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 4;
    public static final String _005_fqid = fqid + ".005";
    public static final int _007 = 5;
    public static final String _007_fqid = fqid + ".007";

  }

  /**
   * Last child of S21_G00_30, at position 3, with seven consecutive fields.
   */
  interface S21_G00_97
  {
    public static final int idx = StdIdxBlocksFields.S21_G00_30.S21_G00_97;
    public static final String fqid = StdIdxBlocksFields.S21_G00_30.S21_G00_97_fqid;

    public static final int _001 = 0;
    public static final String _001_fqid = fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = fqid + ".002";
    public static final int _003 = 2;
    public static final String _003_fqid = fqid + ".003";
    public static final int _004 = 3;
    public static final String _004_fqid = fqid + ".004";
    public static final int _005 = 4;
    public static final String _005_fqid = fqid + ".005";
    public static final int _006 = 5;
    public static final String _006_fqid = fqid + ".006";
    public static final int _007 = 6;
    public static final String _007_fqid = fqid + ".007";
  }

  /**
   * Like S10_G00_00 it has no idx, and no block in this file lists it as a child, so its fqid is a
   * literal.
   */
  interface S90_G00_90
  {
    public static final String fqid = "S90.G00.90";

    public static final int _001 = 0;
    /**
     * Names fqid through the outer and inner interface. This is the same constant a bare fqid
     * would name here, so the result is "S90.G00.90.001".
     */
    public static final String _001_fqid = StdIdxBlocksFields.S90_G00_90.fqid + ".001";
    public static final int _002 = 1;
    public static final String _002_fqid = StdIdxBlocksFields.S90_G00_90.fqid + ".002";
  }

}
