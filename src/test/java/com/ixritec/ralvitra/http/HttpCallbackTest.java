package com.ixritec.ralvitra.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixritec.ralvitra.bean.export.Custom;
import com.ixritec.ralvitra.bean.export.DeviceAndGroup;
import com.ixritec.ralvitra.bean.export.Group;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** HttpCallback turns the cloud's answer {code, data, total} into beans, and anything else into onFailed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpCallbackTest {

    private static class Recorder<T> extends HttpCallback<T> {
        T value;
        int total = -1;
        String failed;

        @Override
        public void onSuccess(T t) {
            value = t;
        }

        @Override
        public void onSuccess(T t, int total) {
            this.total = total;
            onSuccess(t);
        }

        @Override
        public void onFailed(String error) {
            failed = error;
        }
    }

    @Test
    public void answersAreParsedIntoBeans() {
        Recorder<DeviceAndGroup> devices = new Recorder<DeviceAndGroup>() {};
        devices.onSuccess("{\"code\":0,\"data\":{\"devs\":[{\"did\":\"d1\",\"name\":\"Kitchen\",\"modelId\":\"m100\",\"online\":1}],"
                + "\"group\":[{\"id\":3,\"name\":\"Home\",\"dids\":[\"d1\"]}]}}");
        assertNull(devices.failed);
        assertEquals("d1", devices.value.getDevs().get(0).getDid());
        assertEquals("Kitchen", devices.value.getDevs().get(0).getName());
        assertEquals(3, devices.value.getGroup().get(0).getId());
        assertEquals(-1, devices.value.getGroup().get(0).getPid());

        Recorder<List<Group>> groups = new Recorder<List<Group>>() {};
        groups.onSuccess("{\"code\":0,\"total\":12,\"data\":[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\",\"pid\":1}]}");
        assertNull(groups.failed);
        assertEquals(12, groups.total);
        assertEquals(2, groups.value.size());
        assertEquals("B", groups.value.get(1).getName());
        assertEquals(1, groups.value.get(1).getPid());

        Recorder<Integer> done = new Recorder<Integer>() {};
        done.onSuccess("{\"code\":0}");
        assertEquals(Integer.valueOf(0), done.value);

        String raw = "{\"code\":0,\"data\":{\"\":7}}";
        Recorder<Custom> custom = new Recorder<Custom>() {};
        custom.onSuccess(raw);
        assertEquals(raw, custom.value.getContent());
    }

    @Test
    public void refusedOrUnreadableAnswersGoToOnFailedUnchanged() {
        String[] answers = {
                "{\"code\":2,\"msg\":\"wrong sign\"}",
                "{\"code\":\"-3003\",\"msg\":\"http请求超时\"}",
                "{\"code\":0}",
                "<html></html>"};
        for (String answer : answers) {
            Recorder<DeviceAndGroup> object = new Recorder<DeviceAndGroup>() {};
            object.onSuccess(answer);
            assertNull(object.value);
            assertEquals(answer, object.failed);
        }

        Recorder<Integer> done = new Recorder<Integer>() {};
        done.onSuccess(answers[0]);
        assertEquals(answers[0], done.failed);
        Recorder<Custom> custom = new Recorder<Custom>() {};
        custom.onSuccess(answers[1]);
        assertEquals(answers[1], custom.failed);
        Recorder<ArrayList<Group>> list = new Recorder<ArrayList<Group>>() {};
        list.onSuccess(answers[0]);
        assertEquals(answers[0], list.failed);
    }
}
