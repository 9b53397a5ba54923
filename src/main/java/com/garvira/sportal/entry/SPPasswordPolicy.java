package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 网关的密码策略(pass_min、pass_max、number、up_letter 等键)，原样保存。
 */
public class SPPasswordPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mJson = "{}";

    public static SPPasswordPolicy fromBrokerJSON(JSONObject json) {
        SPPasswordPolicy policy = new SPPasswordPolicy();
        if (json != null) {
            policy.mJson = json.toString();
        }
        return policy;
    }

    /**
     * 每次返回新对象，调用方可以修改。
     */
    public JSONObject toJSON() {
        return SPJSONUtil.parseObject(mJson);
    }

    @Override
    public String toString() {
        return mJson;
    }
}
