/*
 * Carries one adjustment entry row: its row and parent indexes, the invoice amounts and tax rate,
 * the invoice code, number and type, the goods name, an offset flag, the item source and seat
 * grades. Every accessor reads or writes its field directly, with no checks and no copies, so
 * collections are shared with the caller. Object fields start as null, the int indexes as 0 and
 * the booleans as false.
 */
package kd.fi.er.formplugin.invoicecloud.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AdjustItemEntryModel {
	
	
	
	/**
	 * Boxed Long, so it stays null until setEntryId is called rather than defaulting to 0.
	 */
	private Long entryId;
	/**
	 * Primitive int defaults to 0, so a model whose index was never set cannot be told apart from
	 * one at index 0; the same holds for parentIndex.
	 */
	private int rowIndex;
	private int parentIndex;
	/**
	 * These BigDecimal amounts, and the rate below, all start as null, and the getters return null
	 * rather than zero until a value is set.
	 */
	private BigDecimal totalAmount;
	private BigDecimal taxAmount;
	private BigDecimal deductibleTax;
	private BigDecimal excludeTaxAmount;
	private String unionInvoiceCode;
	private String unionInvoiceNo;
	private BigDecimal airportConstructionFee;
	private BigDecimal taxRate;

	/**
	 * Defaults to false until setOffset is called.
	 */
	private boolean offset;
	
	private boolean isSpecialType; //是否属于航空、铁路电子客票
	private Long invoiceTypeId;//发票vat-invoicetype
	private String invoiceTypeNo;//发票类型
	private String goodsName;//项目名称

	
	private String itemFrom;
	/**
	 * Starts as an empty map with initial capacity 4, so getSeatGrade returns a non-null map
	 * unless setSeatGrade is given null; the getter hands out this same instance, so callers
	 * adding entries change the model.
	 */
	private Map<String,Set<String>> seatGrade = new HashMap<>(4);

	public BigDecimal getAirportConstructionFee() {
		return airportConstructionFee;
	}

	public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
		this.airportConstructionFee = airportConstructionFee;
	}

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	
	

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	public BigDecimal getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(BigDecimal taxAmount) {
		this.taxAmount = taxAmount;
	}

	public BigDecimal getExcludeTaxAmount() {
		return excludeTaxAmount;
	}

	public void setExcludeTaxAmount(BigDecimal excludeTaxAmount) {
		this.excludeTaxAmount = excludeTaxAmount;
	}

	public String getUnionInvoiceCode() {
		return unionInvoiceCode;
	}

	public void setUnionInvoiceCode(String unionInvoiceCode) {
		this.unionInvoiceCode = unionInvoiceCode;
	}

	public String getUnionInvoiceNo() {
		return unionInvoiceNo;
	}

	public void setUnionInvoiceNo(String unionInvoiceNo) {
		this.unionInvoiceNo = unionInvoiceNo;
	}

	
	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	public Map<String,Set<String>> getSeatGrade() {
		return seatGrade;
	}

	public void setSeatGrade(Map<String,Set<String>> seatGrade) {
		this.seatGrade = seatGrade;
	}

	public String getItemFrom() {
		return itemFrom;
	}

	public void setItemFrom(String itemFrom) {
		this.itemFrom = itemFrom;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getParentIndex() {
		return parentIndex;
	}

	public void setParentIndex(int parentIndex) {
		this.parentIndex = parentIndex;
	}

	public Long getInvoiceTypeId() {
		return invoiceTypeId;
	}

	public void setInvoiceTypeId(Long invoiceTypeId) {
		this.invoiceTypeId = invoiceTypeId;
	}

	public String getInvoiceTypeNo() {
		return invoiceTypeNo;
	}

	public void setInvoiceTypeNo(String invoiceTypeNo) {
		this.invoiceTypeNo = invoiceTypeNo;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	

	public boolean isSpecialType() {
		return isSpecialType;
	}

	/**
	 * Paired with isSpecialType, this exposes a JavaBean property named specialType, not
	 * isSpecialType.
	 */
	public void setSpecialType(boolean specialType) {
		isSpecialType = specialType;
	}

	public boolean isOffset() {
		return offset;
	}

	public void setOffset(boolean offset) {
		this.offset = offset;
	}

	public BigDecimal getDeductibleTax() {
		return deductibleTax;
	}

	public void setDeductibleTax(BigDecimal deductibleTax) {
		this.deductibleTax = deductibleTax;
	}

	/**
	 * Builds a debug string from the ids, indexes, amounts, invoice code and number, rate, offset
	 * flag, item source and seat grade map; null fields print as the text null.
	 */
	@Override
	public String toString() {
		return "AdjustItemEntryModel{" +
				"entryId=" + entryId +
				", rowIndex=" + rowIndex +
				", parentIndex=" + parentIndex +
				", totalAmount=" + totalAmount +
				", taxAmount=" + taxAmount +
				", deductibleTax=" + deductibleTax +
				", excludeTaxAmount=" + excludeTaxAmount +
				", unionInvoiceCode='" + unionInvoiceCode + '\'' +
				", unionInvoiceNo='" + unionInvoiceNo + '\'' +
				", airportConstructionFee=" + airportConstructionFee +
				", taxRate=" + taxRate +
				", offset=" + offset +
				", itemFrom='" + itemFrom + '\'' +
				", seatGrade=" + seatGrade +
				'}';
	}
}
