show("data.js loaded");
