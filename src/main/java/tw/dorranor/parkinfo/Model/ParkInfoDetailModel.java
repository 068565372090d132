package tw.dorranor.parkinfo.Model;

/**
 * One row of the park details: a title (DataType "1"), a value (DataType "2") or a vendor picture
 * (DataType "3") for Field. Rows without a category keep an Order after every category's.
 */
public class ParkInfoDetailModel {

    private String Field = "";
    private String DataType = "";
    private String Value = "";
    private int Order = 13;

    public String getField() {
        return Field;
    }

    public void setField(String field) {
        Field = field;
    }

    public String getDataType() {
        return DataType;
    }

    public void setDataType(String dataType) {
        DataType = dataType;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public int getOrder() {
        return Order;
    }

    public void setOrder(int order) {
        Order = order;
    }
}
