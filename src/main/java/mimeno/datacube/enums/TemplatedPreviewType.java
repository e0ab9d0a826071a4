/*
 * Declares an enum with no constants, so null is its only possible value.
 */
package mimeno.datacube.enums;

public enum  TemplatedPreviewType
{
	;
}
