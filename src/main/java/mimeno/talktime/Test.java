/*
 * Declares an empty public class Test with no fields or methods.
 */
package mimeno.talktime;

public class Test
{

}
