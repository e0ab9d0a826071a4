package mimeno.footprintgraph.entity;

/**
 * Sort orders; GetFootprintUsers places the chosen constant in its sort query argument.
 */
public enum Sort {
    CreatorUserNameAsending,

    CreatedTimeDescending,

    AddressNameAsending,

}
