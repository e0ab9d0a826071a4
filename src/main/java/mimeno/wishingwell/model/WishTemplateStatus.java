/*
 * Maps template statuses to the codes 0, 10 and 20; toInt gives 20 for anything that is not Draft
 * or Published, and valueOf turns unknown codes into Draft.
 */
package mimeno.wishingwell.model;

public enum  WishTemplateStatus {
    Draft,
    Published ,
    Obsoleted ;

    public int toInt(){
        return equals(Draft)?0:equals(Published )?10:20 ;
    }

    public static WishTemplateStatus valueOf(int i){
        WishTemplateStatus wishTemplateStatus;
        switch(i)
        {
            case 0: wishTemplateStatus = Draft; break;
            case 10: wishTemplateStatus = Published; break;
            case 20: wishTemplateStatus = Obsoleted; break;
            default: wishTemplateStatus = Draft;
        }
        return wishTemplateStatus;
    }

}
