/*
 * Implements one Function whose behaviour is fixed by kind. Kinds 0, 1, 2, 4, 5 and 8 ignore the
 * argument and return a new empty set, list or map. Kind 3 casts to String. Kinds 6 and 7 read
 * placedAt and orderId from an OrderRecord. Kind 9 wraps a String in a StatusSnapshot. Any other
 * kind reads sku from a ProductPrice.
 */
package app.pos;

import com.jalvalin.pos.MainActivity;

// 按 kind 选择的映射函数：创建空的集合、列表或映射，或取出对象中的字段。
public final class SwitchMapper implements java.util.function.Function {
    public final int kind;

    public SwitchMapper(int kind) {
        this.kind = kind;
    }

    public final Object apply(Object argument) {
        switch (kind) {
            case 0:
                return new java.util.LinkedHashSet();
            case 1:
                return new java.util.LinkedHashSet();
            case 2:
                return new java.util.ArrayList();
            case 3:
                return (String) argument;
            case 4:
                return new java.util.ArrayList();
            case 5:
                return new java.util.ArrayList();
            case 6:
                return ((OrderRecord) argument).placedAt;
            case 7:
                return ((OrderRecord) argument).orderId;
            case 8:
                return new java.util.LinkedHashMap();
            case 9:
                return new StatusSnapshot((String) argument);
            // An argument of the wrong type throws ClassCastException.
            default:
                return ((ProductPrice)argument).sku;
        }
    }
}
