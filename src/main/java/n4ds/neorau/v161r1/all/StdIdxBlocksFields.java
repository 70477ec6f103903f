/*
 * Holds compile-time constants that give each block and field in a nested set of blocks a
 * zero-based ordinal and a dotted identifier string. Each nested interface stands for one block.
 * Its fields are numbered 0, 1, 2 and on in declaration order, and each field string appends a
 * three-digit suffix to the block's identifier. A block that contains other blocks numbers those
 * children from 0 in a second, separate sequence, and each child interface repeats that number as
 * idx and takes its identifier from the parent's constant. The tree runs from S10_G00_00 through
 * S20_G00_05, S21_G00_06, S21_G00_11 and S21_G00_30 down to the deepest blocks, and S90_G00_90
 * stands apart from it.
 */
package n4ds.neorau.v161r1.all;

/**
 * Members of an interface are implicitly public, static and final, and every value here is a
 * constant expression, so the compiler copies these values into any class that reads them; such
 * classes must be recompiled after an ordinal or string changes.
 */
public interface StdIdxBlocksFields {
    /**
     * Root block of the tree: it has no idx of its own because no other interface lists it as a
     * child.
     */
    interface S10_G00_00 {
        String fqid = "S10.G00.00";
        /**
         * Field ordinals count positions, not the suffix in the name, so gaps in the suffix never
         * leave gaps in the numbers.
         */
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        /**
         * With no _004 declared, _005 follows _003 and gets 3 rather than 4.
         */
        int _005 = _003+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        /**
         * Tracing the chain 001→0, 002→1, 003→2, 005→3, 006→4 gives _008 the value 5, so this
         * block has six field ordinals, 0 to 5.
         */
        int _008 = _006+1;
        String _008_fqid = fqid + ".008";
        /**
         * Child-block ordinals start again at 0 and do not continue the field sequence, so a value
         * of 0 means different things in the two groups.
         */
        int S10_G00_01 = 0;
        String S10_G00_01_fqid = "S10.G00.01";
        int S10_G00_02 = S10_G00_01+1;
        String S10_G00_02_fqid = "S10.G00.02";
        /**
         * Third child, so 2; it must equal S20_G00_05.idx, which is written as a plain literal.
         */
        int S20_G00_05 = S10_G00_02+1;
        String S20_G00_05_fqid = "S20.G00.05";
    }
    interface S10_G00_01 {
        /**
         * A literal that has to match S10_G00_00.S10_G00_01; reordering the parent's child
         * constants without updating the idx values of the children breaks that match.
         */
        int idx = 0;
        /**
         * Reads the parent's string, so the identifier is spelled in one place only; it is flat
         * ("S10.G00.01") and does not include the parent's identifier.
         */
        String fqid = S10_G00_00.S10_G00_01_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
        int _008 = _007+1;
        String _008_fqid = fqid + ".008";
        int _009 = _008+1;
        String _009_fqid = fqid + ".009";
        int _010 = _009+1;
        /**
         * Suffixes 001 to 010 have no gaps, so here each ordinal is its suffix minus one, ending
         * at 9.
         */
        String _010_fqid = fqid + ".010";
    }
    interface S10_G00_02 {
        /**
         * Matches S10_G00_00.S10_G00_02, which is 1.
         */
        int idx = 1;
        String fqid = S10_G00_00.S10_G00_02_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        /**
         * Suffix 003 is absent, so _004 takes ordinal 2 and _005 takes 3.
         */
        int _004 = _002+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
    }
    interface S20_G00_05 {
        /**
         * Matches S10_G00_00.S20_G00_05, which is 2, even though the identifier has a different
         * prefix from its parent's.
         */
        int idx = 2;
        String fqid = S10_G00_00.S20_G00_05_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        /**
         * No _006, so _007 is 5, _009 is 6, _010 is 7 and _011 is 8.
         */
        int _007 = _005+1;
        String _007_fqid = fqid + ".007";
        int _009 = _007+1;
        String _009_fqid = fqid + ".009";
        int _010 = _009+1;
        String _010_fqid = fqid + ".010";
        int _011 = _010+1;
        String _011_fqid = fqid + ".011";
        /**
         * Three child blocks, numbered 0 to 2 apart from the nine field ordinals above.
         */
        int S20_G00_07 = 0;
        String S20_G00_07_fqid = "S20.G00.07";
        int S20_G00_96 = S20_G00_07+1;
        String S20_G00_96_fqid = "S20.G00.96";
        int S21_G00_06 = S20_G00_96+1;
        String S21_G00_06_fqid = "S21.G00.06";
    }
    interface S20_G00_07 {
        /**
         * First child of S20_G00_05, so 0.
         */
        int idx = 0;
        String fqid = S20_G00_05.S20_G00_07_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
    }
    interface S20_G00_96 {
        int idx = 1;
        String fqid = S20_G00_05.S20_G00_96_fqid;
        /**
         * The first declared field takes 0 even though its suffix is 010, so _902 becomes 1;
         * ordinals never come from the suffix digits.
         */
        int _010 = 0;
        String _010_fqid = fqid + ".010";
        int _902 = _010+1;
        String _902_fqid = fqid + ".902";
    }
    interface S21_G00_06 {
        /**
         * Third child of S20_G00_05, matching S20_G00_05.S21_G00_06.
         */
        int idx = 2;
        String fqid = S20_G00_05.S21_G00_06_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _004 = _002+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
        int _008 = _007+1;
        String _008_fqid = fqid + ".008";
        int _010 = _008+1;
        String _010_fqid = fqid + ".010";
        int _011 = _010+1;
        String _011_fqid = fqid + ".011";
        /**
         * Counting the ten fields before it (001, 002, 004 to 008, 010, 011) gives _903 the value
         * 9.
         */
        int _903 = _011+1;
        String _903_fqid = fqid + ".903";
        /**
         * Only one child, numbered 0; S21_G00_11.idx repeats that 0.
         */
        int S21_G00_11 = 0;
        String S21_G00_11_fqid = "S21.G00.11";
    }
    interface S21_G00_11 {
        /**
         * Only child of S21_G00_06.
         */
        int idx = 0;
        String fqid = S21_G00_06.S21_G00_11_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _003 = _001+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
        /**
         * Suffixes 008 to 014 are absent, so _015 directly follows _007: 0, 1, 2, 3, 4, 5 for 001
         * to 007, then 6.
         */
        int _015 = _007+1;
        String _015_fqid = fqid + ".015";
        int _016 = _015+1;
        String _016_fqid = fqid + ".016";
        int _021 = _016+1;
        String _021_fqid = fqid + ".021";
        /**
         * _904 is 9 and _905 is 10, giving eleven field ordinals in this block.
         */
        int _904 = _021+1;
        String _904_fqid = fqid + ".904";
        int _905 = _904+1;
        String _905_fqid = fqid + ".905";
        /**
         * Three children numbered 0 to 2; only S21_G00_22 has a child block of its own beneath it.
         */
        int S21_G00_20 = 0;
        String S21_G00_20_fqid = "S21.G00.20";
        int S21_G00_22 = S21_G00_20+1;
        String S21_G00_22_fqid = "S21.G00.22";
        int S21_G00_30 = S21_G00_22+1;
        String S21_G00_30_fqid = "S21.G00.30";
    }
    interface S21_G00_20 {
        /**
         * First child of S21_G00_11.
         */
        int idx = 0;
        String fqid = S21_G00_11.S21_G00_20_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
        /**
         * After seven fields 001 to 007 (ordinals 0 to 6), _010 gets 7, _011 gets 8 and _012 gets
         * 9.
         */
        int _010 = _007+1;
        String _010_fqid = fqid + ".010";
        int _011 = _010+1;
        String _011_fqid = fqid + ".011";
        int _012 = _011+1;
        String _012_fqid = fqid + ".012";
    }
    interface S21_G00_22 {
        /**
         * Second child of S21_G00_11, matching S21_G00_11.S21_G00_22.
         */
        int idx = 1;
        String fqid = S21_G00_11.S21_G00_22_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        /**
         * A single child, so 0.
         */
        int S21_G00_23 = 0;
        String S21_G00_23_fqid = "S21.G00.23";
    }
    interface S21_G00_23 {
        /**
         * Only child of S21_G00_22; it is one level deeper than S21_G00_20 and S21_G00_30.
         */
        int idx = 0;
        String fqid = S21_G00_22.S21_G00_23_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
    }
    interface S21_G00_30 {
        /**
         * Third child of S21_G00_11, matching S21_G00_11.S21_G00_30.
         */
        int idx = 2;
        String fqid = S21_G00_11.S21_G00_30_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
        int _008 = _007+1;
        String _008_fqid = fqid + ".008";
        int _009 = _008+1;
        String _009_fqid = fqid + ".009";
        int _010 = _009+1;
        String _010_fqid = fqid + ".010";
        int _011 = _010+1;
        String _011_fqid = fqid + ".011";
        int _012 = _011+1;
        String _012_fqid = fqid + ".012";
        /**
         * No _013, so _014 takes 12 right after _012 at 11.
         */
        int _014 = _012+1;
        String _014_fqid = fqid + ".014";
        int _015 = _014+1;
        String _015_fqid = fqid + ".015";
        int _016 = _015+1;
        String _016_fqid = fqid + ".016";
        int _017 = _016+1;
        String _017_fqid = fqid + ".017";
        int _018 = _017+1;
        String _018_fqid = fqid + ".018";
        int _019 = _018+1;
        String _019_fqid = fqid + ".019";
        int _020 = _019+1;
        String _020_fqid = fqid + ".020";
        int _022 = _020+1;
        String _022_fqid = fqid + ".022";
        int _027 = _022+1;
        String _027_fqid = fqid + ".027";
        int _028 = _027+1;
        String _028_fqid = fqid + ".028";
        int _029 = _028+1;
        String _029_fqid = fqid + ".029";
        /**
         * After the gaps at 013, 021 and 023 to 026, _311 reaches 23 and _313 ends at 25, so this
         * block has 26 field ordinals.
         */
        int _311 = _029+1;
        String _311_fqid = fqid + ".311";
        int _312 = _311+1;
        String _312_fqid = fqid + ".312";
        int _313 = _312+1;
        String _313_fqid = fqid + ".313";
        /**
         * Four children: S21_G00_31 at 0, S21_G00_47 at 1, S21_G00_50 at 2 and S21_G00_97 at 3.
         */
        int S21_G00_31 = 0;
        String S21_G00_31_fqid = "S21.G00.31";
        int S21_G00_47 = S21_G00_31+1;
        String S21_G00_47_fqid = "S21.G00.47";
        int S21_G00_50 = S21_G00_47+1;
        String S21_G00_50_fqid = "S21.G00.50";
        int S21_G00_97 = S21_G00_50+1;
        String S21_G00_97_fqid = "S21.G00.97";
    }
    interface S21_G00_31 {
        /**
         * First child of S21_G00_30.
         */
        int idx = 0;
        String fqid = S21_G00_30.S21_G00_31_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        /**
         * Suffixes 002 to 007 are absent, so _008 is 1 and _011 ends at 4.
         */
        int _008 = _001+1;
        String _008_fqid = fqid + ".008";
        int _009 = _008+1;
        String _009_fqid = fqid + ".009";
        int _010 = _009+1;
        String _010_fqid = fqid + ".010";
        int _011 = _010+1;
        String _011_fqid = fqid + ".011";
    }
    interface S21_G00_47 {
        /**
         * Second child of S21_G00_30.
         */
        int idx = 1;
        String fqid = S21_G00_30.S21_G00_47_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
        /**
         * One child, numbered 0.
         */
        int S21_G00_48 = 0;
        String S21_G00_48_fqid = "S21.G00.48";
    }
    interface S21_G00_48 {
        /**
         * Only child of S21_G00_47.
         */
        int idx = 0;
        String fqid = S21_G00_47.S21_G00_48_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        /**
         * No _002, so _003 is 1 and the last field, _008, is 6.
         */
        int _003 = _001+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
        int _008 = _007+1;
        String _008_fqid = fqid + ".008";
    }
    interface S21_G00_50 {
        /**
         * Third child of S21_G00_30; the largest subtree here, with six child blocks.
         */
        int idx = 2;
        String fqid = S21_G00_30.S21_G00_50_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        /**
         * No _005, so _006 is 4; later gaps bring _019 to 13.
         */
        int _006 = _004+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
        int _008 = _007+1;
        String _008_fqid = fqid + ".008";
        int _009 = _008+1;
        String _009_fqid = fqid + ".009";
        int _011 = _009+1;
        String _011_fqid = fqid + ".011";
        int _012 = _011+1;
        String _012_fqid = fqid + ".012";
        int _013 = _012+1;
        String _013_fqid = fqid + ".013";
        int _014 = _013+1;
        String _014_fqid = fqid + ".014";
        int _017 = _014+1;
        String _017_fqid = fqid + ".017";
        int _018 = _017+1;
        String _018_fqid = fqid + ".018";
        int _019 = _018+1;
        String _019_fqid = fqid + ".019";
        /**
         * Six children numbered 0 to 5; S21_G00_51, S21_G00_68 and S21_G00_78 each have children
         * of their own.
         */
        int S21_G00_51 = 0;
        String S21_G00_51_fqid = "S21.G00.51";
        int S21_G00_54 = S21_G00_51+1;
        String S21_G00_54_fqid = "S21.G00.54";
        int S21_G00_56 = S21_G00_54+1;
        String S21_G00_56_fqid = "S21.G00.56";
        int S21_G00_58 = S21_G00_56+1;
        String S21_G00_58_fqid = "S21.G00.58";
        int S21_G00_68 = S21_G00_58+1;
        String S21_G00_68_fqid = "S21.G00.68";
        int S21_G00_78 = S21_G00_68+1;
        String S21_G00_78_fqid = "S21.G00.78";
    }
    interface S21_G00_51 {
        /**
         * First child of S21_G00_50.
         */
        int idx = 0;
        String fqid = S21_G00_50.S21_G00_51_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        /**
         * Suffixes 003 to 009 are absent, so _010 gets 2 directly after _002.
         */
        int _010 = _002+1;
        String _010_fqid = fqid + ".010";
        int _011 = _010+1;
        String _011_fqid = fqid + ".011";
        int _013 = _011+1;
        String _013_fqid = fqid + ".013";
        int _017 = _013+1;
        String _017_fqid = fqid + ".017";
        int _018 = _017+1;
        String _018_fqid = fqid + ".018";
        /**
         * One child, S21_G00_57, numbered 0.
         */
        int S21_G00_57 = 0;
        String S21_G00_57_fqid = "S21.G00.57";
    }
    interface S21_G00_54 {
        /**
         * Second child of S21_G00_50.
         */
        int idx = 1;
        String fqid = S21_G00_50.S21_G00_54_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
    }
    interface S21_G00_56 {
        /**
         * Third child of S21_G00_50.
         */
        int idx = 2;
        String fqid = S21_G00_50.S21_G00_56_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
        int _008 = _007+1;
        String _008_fqid = fqid + ".008";
        int _009 = _008+1;
        String _009_fqid = fqid + ".009";
        int _010 = _009+1;
        String _010_fqid = fqid + ".010";
        int _011 = _010+1;
        String _011_fqid = fqid + ".011";
        /**
         * After 001 to 011 take 0 to 10, _015 gets 11.
         */
        int _015 = _011+1;
        String _015_fqid = fqid + ".015";
    }
    interface S21_G00_57 {
        /**
         * Declared after S21_G00_56 but a child of S21_G00_51, not of S21_G00_50; declaration
         * order in the file does not set nesting or numbering.
         */
        int idx = 0;
        String fqid = S21_G00_51.S21_G00_57_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
    }
    interface S21_G00_58 {
        /**
         * Fourth child of S21_G00_50, matching S21_G00_50.S21_G00_58, which is 3.
         */
        int idx = 3;
        String fqid = S21_G00_50.S21_G00_58_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
    }
    interface S21_G00_68 {
        /**
         * Fifth child of S21_G00_50, matching S21_G00_50.S21_G00_68.
         */
        int idx = 4;
        String fqid = S21_G00_50.S21_G00_68_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
        int _008 = _007+1;
        String _008_fqid = fqid + ".008";
        int _009 = _008+1;
        String _009_fqid = fqid + ".009";
        int _010 = _009+1;
        String _010_fqid = fqid + ".010";
        int _011 = _010+1;
        String _011_fqid = fqid + ".011";
        int _012 = _011+1;
        String _012_fqid = fqid + ".012";
        /**
         * One child, numbered 0.
         */
        int S21_G00_69 = 0;
        String S21_G00_69_fqid = "S21.G00.69";
    }
    interface S21_G00_69 {
        /**
         * Only child of S21_G00_68.
         */
        int idx = 0;
        String fqid = S21_G00_68.S21_G00_69_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
        int _008 = _007+1;
        String _008_fqid = fqid + ".008";
        int _009 = _008+1;
        String _009_fqid = fqid + ".009";
        /**
         * No _010, so _011 gets 9 and the last field, _014, is 12.
         */
        int _011 = _009+1;
        String _011_fqid = fqid + ".011";
        int _012 = _011+1;
        String _012_fqid = fqid + ".012";
        int _013 = _012+1;
        String _013_fqid = fqid + ".013";
        int _014 = _013+1;
        String _014_fqid = fqid + ".014";
    }
    interface S21_G00_78 {
        /**
         * Sixth and last child of S21_G00_50, matching S21_G00_50.S21_G00_78, which is 5.
         */
        int idx = 5;
        String fqid = S21_G00_50.S21_G00_78_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        /**
         * Suffixes 005 to 007 are absent, so _008 is 4.
         */
        int _008 = _004+1;
        String _008_fqid = fqid + ".008";
        /**
         * Two children, S21_G00_79 at 0 and S21_G00_81 at 1.
         */
        int S21_G00_79 = 0;
        String S21_G00_79_fqid = "S21.G00.79";
        int S21_G00_81 = S21_G00_79+1;
        String S21_G00_81_fqid = "S21.G00.81";
    }
    interface S21_G00_79 {
        int idx = 0;
        String fqid = S21_G00_78.S21_G00_79_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        /**
         * _004 directly follows _001, so it is 1.
         */
        int _004 = _001+1;
        String _004_fqid = fqid + ".004";
    }
    interface S21_G00_81 {
        /**
         * Second child of S21_G00_78.
         */
        int idx = 1;
        String fqid = S21_G00_78.S21_G00_81_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        /**
         * No _006, so _007 gets 5.
         */
        int _007 = _005+1;
        String _007_fqid = fqid + ".007";
    }
    interface S21_G00_97 {
        /**
         * Fourth child of S21_G00_30 and a sibling of S21_G00_50, not one of its children, despite
         * being declared after all of S21_G00_50's subtree.
         */
        int idx = 3;
        String fqid = S21_G00_30.S21_G00_97_fqid;
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
        int _003 = _002+1;
        String _003_fqid = fqid + ".003";
        int _004 = _003+1;
        String _004_fqid = fqid + ".004";
        int _005 = _004+1;
        String _005_fqid = fqid + ".005";
        int _006 = _005+1;
        String _006_fqid = fqid + ".006";
        int _007 = _006+1;
        String _007_fqid = fqid + ".007";
    }
    /**
     * Like S10_G00_00 this block has no idx and is listed as no block's child, so it is a second
     * root; its two fields take 0 and 1.
     */
    interface S90_G00_90 {
        String fqid = "S90.G00.90";
        int _001 = 0;
        String _001_fqid = fqid + ".001";
        int _002 = _001+1;
        String _002_fqid = fqid + ".002";
    }
}
