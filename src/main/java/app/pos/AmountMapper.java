package app.pos;

import app.pos.data.PosHelper;

import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * Amount used to sum or sort, by kind: 0 a cart line's price times its quantity, 1 the
 * recommended quantity of a replenishment row, 2 the price of a product sales row.
 */
public final class AmountMapper implements ToDoubleFunction {
    public final int kind;

    public AmountMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final double applyAsDouble(Object o) {
        switch (kind) {
            case 0: {
                ReceiptLine2 line = (ReceiptLine2) o;
                return line.price * line.quantity;
            }
            case 1:
                return PosHelper.mapDouble((Map) o, "recommendedQuantity", 0.0);
            default:
                return ((ProductPrice) o).saleQuantity;
        }
    }
}
