/*
 * Subclasses supply decode; recvUpload stores the decoded readings on the record and answers with
 * its module type id as four little-endian bytes, and postPreprocess later joins those readings
 * into text.
 */
package com.ralvavo.dc.service.module;

import com.ralvavo.dc.dao.DataCommModel;
import com.ralvavo.dc.dao.DeviceModel;
import com.ralvavo.dc.pojo.MessageReq;
import com.ralvavo.dc.service.MiscUtil;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class ModuleHandler {

    protected abstract Map<String, Double> decode(ByteBuffer data);

    public byte[] recvUpload(DeviceModel device, MessageReq request, DataCommModel dataComm) {
        dataComm.setValues(decode(ByteBuffer.wrap(request.getData())));
        return MiscUtil.uint322BytesLittleEndian(dataComm.getModuleTypeId());
    }

    public void postPreprocess(DataCommModel dataComm) {
        // Values must already be set; each reading becomes its name plus two decimals, such as
        // temperature C 25.00, in the map's iteration order.
        dataComm.setContent(dataComm.getValues().entrySet().stream()
                .map(value -> String.format("%s %.2f", value.getKey(), value.getValue())).collect(Collectors.joining(", ")));
    }
}
