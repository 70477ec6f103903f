/*
 * Declares a public class with no declared fields, methods or constructors.
 */
package n4ds.neorau.p27v01.common;

public class ExternalFunctions {
}
