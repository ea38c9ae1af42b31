package com.mivonor;

import com.mivonor.common.RequestParams;

/**
 * 游戏信息类
 * 存储所有需要的参数
 */

public class CZInfo extends RequestParams{

    /**美元**/
    public final static String FEETYPE_USD = "USD";
    /**人民币 */
    public final static String FEETYPE_CNY = "CNY";

    /**价格*/
    private String money = "";
    /**商品ID*/
    private String productId = "";
    /**
     * 商家订单号
     * */
    private String cpOrder = "";
    /**
     * 游戏中的区服ID
     */
    private String serverId = "";
    /**游戏中的区服名称 */
    private String serverName = "";
    /**游戏中的角色ID */
    private String roleId = "";
    /**代表当前充值用户的角色名 */
    private String roleName = "";
    /**
     * 充值用户的游戏等级
     */
    private String roleLevel = "";
    /** 角色vip等级 */
    private String roleVip="";
    /**
     * 货币类型
     * 和 @FEETYPE_USD 或者 @FEETYPE_CNY 相同
     */
    private String feeType = "";
    /**
     * 默认为1
     */
    private String ext = "1";

    /**
     * 获取用户角色名
     * @return 返回角色名
     */
	public String getRoleName() {
		return roleName;
	}

    /**
     * 设置游戏中用户角色名
     * @param roleName 角色名
     */
	public void setRoleName(String roleName) {
		this.roleName = roleName;
        // The same value is sent under two body keys, "role" and "roleName"; dropping either
        // changes what the request carries.
        this.put("role", this.roleName);
        this.put("roleName", this.roleName);
	}

    /**
     * 获取用户充值价格
     * @return 返回字符串
     */
	public String getMoney() {
		return money;
	}

    /**
     * 设置用户充值价格
     * @param money String类型金钱
     */
	public void setMoney(String money) {
		this.money = money;
        // Each setter both stores the field and adds a body parameter, so the getter and the
        // request body stay in step only when values go through setters.
        this.put("money", money);
	}

    /**
     * 获取用户充值的ID
     * @return 返回字符串
     */
	public String getProductId() {
		return productId;
	}

    /**
     * 设置用户充值类型ID，如月卡，周卡，各种皮肤，表情等特殊物品
     * @param productId
     */
	public void setProductId(String productId) {
		this.productId = productId;
        // The body key differs from the field name ("product_id"); toString shows field values,
        // not the keys sent.
        this.put("product_id", productId);
	}

    /**
     * 获取用户唯一标示针，区分每一笔交易
     * @return 返回字符串
     */
	public String getCporder() {
		return cpOrder;
	}

    /**
     * 设置用户唯一标示码，区分每一笔交易
     * @param cporder 增加返回的字符串
     */
	public void setCporder(String cporder) {
		this.cpOrder = cporder;
        // Sent under "cporder", the merchant order number that tells each transaction apart.
        this.put("cporder",cporder);
	}

    /**
     * 获取服务器ID
     * @return 返回字符串
     */
	public String getServerId() {
		return serverId;
	}

    /**
     * 服务器ID，默认的方式区分不同服务器
     * @param serverId 字符串类型
     */
	public void setServerId(String serverId) {
		this.serverId = serverId;
        this.put("server_id", serverId);
	}

    /**
     * 获取服务器名称
     * @return 字符串
     */
	public String getServerName() {
		return serverName;
	}

    /**
     * 设置服务器名称
     * @param serverName 字符串类型
     */
	public void setServerName(String serverName) {
		this.serverName = serverName;
        this.put("server_name", serverName);
	}

    /**
     * 获取游戏中的角色ID
     * @return 字符串
     */
	public String getRoleId() {
		return roleId;
	}

    /**
     * 设置游戏中的角色ID
     * @param roleId String类型
     */
	public void setRoleId(String roleId) {
		this.roleId = roleId;
        this.put("role_id", roleId);
	}

    /**
     * 获取游戏中角色的级别
     * @return 字符串
     */
	public String getRoleLevel() {
		return roleLevel;
	}

    /**
     * 设置游戏中角色的级别
     * @param roleLevel 字符串类型
     */
	public void setRoleLevel(String roleLevel) {
		this.roleLevel = roleLevel;
        this.put("role_level", roleLevel);
	}

    /**
     * 货币类型
     * @return 返回 String @FEETYPE_USD 或者 @FEETYPE_CNY
     */
	public String getFeeType() {
		return feeType;
	}

    /**
     * 设置游戏中支付的货币类型
     * @param feeType 字符串类型，string使用 @FEETYPE_USD 或者 @FEETYPE_CNY
     */
	public void setFeeType(String feeType) {
		this.feeType = feeType;
        // Not checked against FEETYPE_USD or FEETYPE_CNY; any string is sent as given.
        this.put("fee_type", feeType);
	}

    /**
     * 额外的参数
     * @return 字符串
     */
    public String getExt() {
        // Defaults to "1", but that default is never put into the body; "ext" is sent only after
        // setExt is called.
        return ext;
    }

    /**
     * 设置自定义参数,尽量定义为1
     * @param ext 字符串类型
     */
    public void setExt(String ext) {
        this.ext = ext;
        this.put("ext", ext);
    }

    /**
     * 获取游戏中角色的vip等级
     * @return 返回字符串
     */
    public String getRoleVip() {
        return roleVip;
    }

    /**
     * 设置游戏中角色的vip等级
     * @param roleVip 字符串类型
     */
    public void setRoleVip(String roleVip) {
        this.roleVip = roleVip;
        // Sent under "vip_level"; toString leaves this value out.
        this.put("vip_level", roleVip);
    }

    @Override
    public String toString() {
        return  "角色ID=" + roleId + "，角色名="
                + roleName +  "，角色等级=" + roleLevel
                + "，金额=" + money + "，商品=" + productId
                + "，cpID=" + cpOrder + "，服务器ID=" + serverId
                + "，服务器名字=" + serverName + "，货币=" + feeType
                + "，额外参数=" + ext;
    }
    /**
     * All setters route through here, so every field change becomes a body parameter via
     * RequestParams.addBodyParameter.
     */
    public void put(String key, String value) {
        this.addBodyParameter(key, value);
    }

}
