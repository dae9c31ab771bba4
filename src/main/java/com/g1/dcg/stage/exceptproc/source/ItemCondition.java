package com.g1.dcg.stage.exceptproc.source;

/**
 * <code>ItemCondition</code> tests one item: <code>key &lt;conditionType&gt; value</code>. The
 * key names a metadata field with the prefix <code>metadata:</code>, for example
 * <code>metadata:jobId</code>.
 */
public class ItemCondition extends Condition {

	private String key;
	/**
	 * Null until set; the no-argument constructor leaves key, type and value unset.
	 */
	private ItemConditionType conditionType;
	/**
	 * Always text, even for the ordered comparisons; this class converts nothing.
	 */
	private String value;

	/**
	 * Package-private, so instances come from this package or from JAXB.
	 */
	ItemCondition() {
		super();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public ItemConditionType getConditionType() {
		return conditionType;
	}

	public void setConditionType(ItemConditionType conditionType) {
		this.conditionType = conditionType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
