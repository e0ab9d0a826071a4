/*
 * Maps the two list-loading modes to and from the integers 0 and 1, throwing NotSupportedException
 * for any other integer.
 */
package mimeno.newsboard.ui;

import android.common.exception.NotSupportedException;

public enum LoadType {

    FIRST_LOAD, LOAD_MORE;


    public static int toInt(LoadType type){
        switch(type){
            case FIRST_LOAD:return 0;
            case LOAD_MORE: return 1;
        }
        // Reached only by a constant with no case above; a null argument throws
        // NullPointerException at the switch instead.
        throw new NotSupportedException("LoadType.toInt", type.toString());
    }

    public static LoadType valueOf(int value){
        switch (value){
            case 0: return FIRST_LOAD;
            case 1: return LOAD_MORE;
        }
        throw new NotSupportedException("LoadType.valueOf",
                String.valueOf(value)+" is an illegal type.");
    }

}
