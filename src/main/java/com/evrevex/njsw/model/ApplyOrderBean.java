/*
 * Holds a list of submitted applications, each a flat record that Gson fills from JSON by matching
 * field names. Nothing here validates, converts or links fields. Pairs such as a name and its id,
 * or the two ideal prices, are stored side by side with no check that they agree.
 */
package com.evrevex.njsw.model;

import java.util.List;

/**
 * 我的申请（Gson 解析）；字段名与提交申请时的参数名相同。checkState：0 审核中，1 通过，2 未通过
 */
public class ApplyOrderBean {
    /**
     * Stays null when the JSON has no data member; an empty JSON array gives an empty list
     * instead.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        // Returns the stored list itself, so changes a caller makes to it are seen by this bean.
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * Each entry of data. Gson sets the fields directly, so parsing does not call the setters, and
     * renaming a field changes which JSON key it reads.
     */
    public static class DataBean {
        /**
         * A missing id reads as 0, the default for int.
         */
        private int id;
        /**
         * Kept as text; Gson also accepts a JSON number here and stores its digits as a string.
         */
        private String orderNo;
        /**
         * Renaming any of these fields stops Gson from filling it, because no SerializedName
         * annotation maps a different key.
         */
        private String applcateName;
        private String applicateSex;
        /**
         * Stored as a double, so fractional counts parse; an absent value reads as 0.0, which
         * cannot be told apart from an explicit zero.
         */
        private double applyCount;
        /**
         * applyType and applyTypeName arrive as separate strings; nothing here derives one from
         * the other.
         */
        private String applyType;
        private String applyTypeName;
        /**
         * Each place level comes as a display string plus an id string; both are independent and
         * either may be null.
         */
        private String provice;
        private String proviceId;
        private String city;
        private String cityId;
        private String area;
        private String areaId;
        /**
         * Uses the same name-plus-id pairing as the place fields.
         */
        private String brand;
        private String brandId;
        /**
         * The contact fields are plain strings with no format check.
         */
        private String contactPhone;
        private String contactQq;
        private String contactWeixin;
        /**
         * deliverMode and deliverEfficiency are free strings rather than enumerations, so whatever
         * value the JSON gives is kept.
         */
        private String deliverMode;
        /**
         * A numeric fee; a missing value reads as 0.0.
         */
        private double deliverMoney;
        private String deliverEfficiency;
        private String detailAddress;
        private String enterprise;
        private String remark;
        private String unitName;
        /**
         * idealPriceHigh and idealPriceLow are separate doubles; no ordering between them is
         * enforced here.
         */
        private double idealPriceHigh;
        private double idealPriceLow;
        /**
         * An absent checkState reads as 0, which the class comment lists as under review, so a
         * missing value cannot be told apart from that state.
         */
        private int checkState;
        /**
         * The text that goes with checkState; null when the JSON omits it.
         */
        private String checkDescription;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public void setOrderNo(String orderNo) {
            this.orderNo = orderNo;
        }

        public String getApplcateName() {
            return applcateName;
        }

        public void setApplcateName(String applcateName) {
            this.applcateName = applcateName;
        }

        public String getApplicateSex() {
            return applicateSex;
        }

        public void setApplicateSex(String applicateSex) {
            this.applicateSex = applicateSex;
        }

        public double getApplyCount() {
            return applyCount;
        }

        public void setApplyCount(double applyCount) {
            this.applyCount = applyCount;
        }

        public String getApplyType() {
            return applyType;
        }

        public void setApplyType(String applyType) {
            this.applyType = applyType;
        }

        public String getApplyTypeName() {
            return applyTypeName;
        }

        public void setApplyTypeName(String applyTypeName) {
            this.applyTypeName = applyTypeName;
        }

        public String getProvice() {
            return provice;
        }

        public void setProvice(String provice) {
            this.provice = provice;
        }

        public String getProviceId() {
            return proviceId;
        }

        public void setProviceId(String proviceId) {
            this.proviceId = proviceId;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCityId() {
            return cityId;
        }

        public void setCityId(String cityId) {
            this.cityId = cityId;
        }

        public String getArea() {
            return area;
        }

        public void setArea(String area) {
            this.area = area;
        }

        public String getAreaId() {
            return areaId;
        }

        public void setAreaId(String areaId) {
            this.areaId = areaId;
        }

        public String getBrand() {
            return brand;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public String getBrandId() {
            return brandId;
        }

        public void setBrandId(String brandId) {
            this.brandId = brandId;
        }

        public String getContactPhone() {
            return contactPhone;
        }

        public void setContactPhone(String contactPhone) {
            this.contactPhone = contactPhone;
        }

        public String getContactQq() {
            return contactQq;
        }

        public void setContactQq(String contactQq) {
            this.contactQq = contactQq;
        }

        public String getContactWeixin() {
            return contactWeixin;
        }

        public void setContactWeixin(String contactWeixin) {
            this.contactWeixin = contactWeixin;
        }

        public String getDeliverMode() {
            return deliverMode;
        }

        public void setDeliverMode(String deliverMode) {
            this.deliverMode = deliverMode;
        }

        public double getDeliverMoney() {
            return deliverMoney;
        }

        public void setDeliverMoney(double deliverMoney) {
            this.deliverMoney = deliverMoney;
        }

        public String getDeliverEfficiency() {
            return deliverEfficiency;
        }

        public void setDeliverEfficiency(String deliverEfficiency) {
            this.deliverEfficiency = deliverEfficiency;
        }

        public String getDetailAddress() {
            return detailAddress;
        }

        public void setDetailAddress(String detailAddress) {
            this.detailAddress = detailAddress;
        }

        public String getEnterprise() {
            return enterprise;
        }

        public void setEnterprise(String enterprise) {
            this.enterprise = enterprise;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getUnitName() {
            return unitName;
        }

        public void setUnitName(String unitName) {
            this.unitName = unitName;
        }

        public double getIdealPriceHigh() {
            return idealPriceHigh;
        }

        public void setIdealPriceHigh(double idealPriceHigh) {
            this.idealPriceHigh = idealPriceHigh;
        }

        public double getIdealPriceLow() {
            return idealPriceLow;
        }

        public void setIdealPriceLow(double idealPriceLow) {
            this.idealPriceLow = idealPriceLow;
        }

        public int getCheckState() {
            return checkState;
        }

        public void setCheckState(int checkState) {
            this.checkState = checkState;
        }

        public String getCheckDescription() {
            return checkDescription;
        }

        public void setCheckDescription(String checkDescription) {
            this.checkDescription = checkDescription;
        }
    }
}
