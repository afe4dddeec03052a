# A stand-in for the U2-Net (u2netp) segmentation model, whose real weights are not served here.
# It writes stubs/assets/models/u2netp.onnx: input "input" [1, 3, 320, 320] -> the mean over the
# three channels, through a sigmoid -> [1, 1, 320, 320]. Bright pixels score high, dark ones low.
# Run with Debian's python3-onnx: /usr/bin/python3 stubs/make_u2netp.py
import os

from onnx import TensorProto, checker, helper, save

graph = helper.make_graph(
    [helper.make_node("ReduceMean", ["input"], ["mean"], axes=[1], keepdims=1),
     helper.make_node("Sigmoid", ["mean"], ["mask"])],
    "u2netp_stand_in",
    [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 320, 320])],
    [helper.make_tensor_value_info("mask", TensorProto.FLOAT, [1, 1, 320, 320])])
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)], ir_version=7)
checker.check_model(model)
save(model, os.path.join(os.path.dirname(os.path.abspath(__file__)), "assets", "models", "u2netp.onnx"))
