/*
 * Holds three merge flags. Each setter stores true only for Boolean.TRUE, so null and false both
 * read back as false.
 */
package kd.fi.gl.synvoucher;

/**
 * 凭证分录合并方式。每项为真时，该项不同的分录也合并；未设置（null）视为否。
 */
public class EntryMergeOption {

	/** 借贷方向不同也合并 */
	private boolean dcMerge;
	/** 摘要不同也合并 */
	private boolean descriptionMerge;
	/** 单价不同也合并 */
	private boolean priceMerge;

	/**
	 * Until a setter is called, each getter returns primitive false.
	 */
	public boolean isDcMerge() {
		return dcMerge;
	}

	public void setDcMerge(Boolean dcMerge) {
		this.dcMerge = Boolean.TRUE.equals(dcMerge);
	}

	public boolean isDescriptionMerge() {
		return descriptionMerge;
	}

	public void setDescriptionMerge(Boolean descriptionMerge) {
		this.descriptionMerge = Boolean.TRUE.equals(descriptionMerge);
	}

	public boolean isPriceMerge() {
		return priceMerge;
	}

	public void setPriceMerge(Boolean priceMerge) {
		this.priceMerge = Boolean.TRUE.equals(priceMerge);
	}
}
