package com.solvanor.android.jipc.omx.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvanor.android.jipc.omx.data.config.QpConfig;
import com.solvanor.android.jipc.omx.data.config.UseLtrFrameConfig;
import com.solvanor.android.jipc.omx.data.param.PortDefinitionParam;
import com.solvanor.android.jipc.omx.enums.OmxIndex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class OmxStructLayoutTest {

    @Test
    public void portDefinitionFieldsLandInTheirSlots() {
        PortDefinitionParam param = new PortDefinitionParam();
        param.port.set(1);
        param.domainType.set(2);
        param.format.frameWidth.set(640);
        param.format.colorFormat.set(0x7f000789);
        param.bufAlignment.set(16);

        ByteBuffer bytes = ByteBuffer.wrap(param.toBytes()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(96, bytes.capacity());
        assertEquals(96, bytes.getInt(0));
        assertArrayEquals(new byte[] {1, 1, 2, 0}, new byte[] {bytes.get(4), bytes.get(5), bytes.get(6), bytes.get(7)});
        assertEquals(1, bytes.getInt(2 * 4));
        assertEquals(2, bytes.getInt(9 * 4));
        assertEquals(640, bytes.getInt(12 * 4));
        assertEquals(0x7f000789, bytes.getInt(20 * 4));
        assertEquals(16, bytes.getInt(23 * 4));
        assertEquals(640, param.format.frameWidth.get());
        assertEquals(OmxIndex.Port.OMX_IndexParamPortDefinition, param.index);
    }

    @Test
    public void useLtrFrameBitmapIsAShortInAFourteenByteStruct() {
        UseLtrFrameConfig config = new UseLtrFrameConfig(new ExtendedIndex(UseLtrFrameConfig.EXT_NAME, 0x7f000010));
        config.useLtrFrameBitMap.set((short) 0x0102);

        byte[] bytes = config.toBytes();
        assertEquals(14, bytes.length);
        assertEquals(14, bytes[0]);
        assertEquals(0x02, bytes[12]);
        assertEquals(0x01, bytes[13]);
        assertEquals(0x0102, config.useLtrFrameBitMap.get());
        assertEquals(0x7f000010, config.index);
    }

    @Test(expected = IllegalArgumentException.class)
    public void indexOfAnotherExtensionIsRefused() {
        new QpConfig(new ExtendedIndex(UseLtrFrameConfig.EXT_NAME, 0x7f000010));
    }
}
