/*
 * Immutable vendor and product id pair with value equality, so it can serve as a hash key or be
 * compared directly with raw ids.
 */
package com.cyravik.headsetframework.api;

public class ProductId {

    private final int vendorId;
    private final int productId;

    public ProductId(int vendorId, int productId){
        this.vendorId = vendorId;
        this.productId = productId;
    }
    /**
     * This is an overload taking raw ints, not an override of equals(Object); it compares the same
     * two fields.
     */
    public boolean equals(int vendorId, int productId){
        return this.productId == productId && this.vendorId == vendorId;
    }
    @Override
    public boolean equals(Object obj){
        if (obj instanceof ProductId){
            ProductId temp = (ProductId) obj;
            return productId == temp.getProductIdInt() && vendorId == temp.getVendorIdInt();
        }
        return false;
    }
    @Override
    public int hashCode(){
        // Example: vendor 1 and product 2 hash to 31*1+2 = 33; equal pairs always hash equally, as
        // equals(Object) requires.
        return 31 * vendorId + productId;
    }
    public int getProductIdInt(){ return productId; }
    public int getVendorIdInt(){ return vendorId; }

}
